/*
 * Lays out a two-choice prompt in a caller's column: a title, secondary body text, then two
 * buttons side by side. Cancel only calls onDismiss and the ok-labelled button only calls onOk.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/** Содержимое карточки подтверждения: заголовок, текст и кнопки «Отмена» / подтверждение. */
@Composable
internal fun ColumnScope.ConfirmDialogContent(
    title: String,
    text: String,
    onDismiss: () -> Unit,
    ok: String,
    onOk: () -> Unit,
) {
    T(title, 16.sp, FontWeight.ExtraBold)
    Spacer(Modifier.height(8.dp)); T(text, 12.sp, FontWeight.Medium, C.sub, lineHeight = 16.sp)
    Spacer(Modifier.height(14.dp))
    // Both buttons take weight 1f, so they split the row width equally regardless of label length;
    // Top alignment lines their tops up when one label wraps.
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
        SmallButton("Отмена", onClick = onDismiss, modifier = Modifier.weight(1f))
        SmallButton(ok, primary = true, onClick = onOk, modifier = Modifier.weight(1f))
    }
}

/** A confirmation in its own dialog; dismissing it calls onDismiss. */
@Composable
fun ConfirmDialog(title: String, message: String, okLabel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) =
    Dialog(onDismissRequest = onDismiss) { DialogCard { ConfirmDialogContent(title, message, onDismiss, okLabel, onConfirm) } }
