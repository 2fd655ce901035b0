/*
 * Renders a pick-one list inside a caller's column: a title, one tappable row per option, and a
 * cancel button. Each pair is split into (value, label); the label is shown, while the value is
 * compared with current and passed to onPick on tap.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Содержимое карточки выбора: заголовок, список вариантов (текущий выделен) и кнопка отмены. */
@Composable
internal fun ColumnScope.ChoiceDialogContent(
    title: String,
    options: List<Pair<String, String>>,
    onDismiss: () -> Unit,
    current: String,
    onPick: (String) -> Unit,
) {
    T(title, 16.sp, FontWeight.ExtraBold)
    Spacer(Modifier.height(10.dp))
    // With options [("a","A"),("b","B")] and current "b", only the second row passes true to
    // cardBox, and tapping the first calls onPick("a"). An empty list leaves only the title,
    // spacers and cancel button.
    options.forEach { (value, label) ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .cardBox(RoundedCornerShape(12.dp), value == current)
                .tap(RoundedCornerShape(12.dp)) { onPick(value) }
                .padding(12.dp)
        ) {
            T(label, 13.sp, FontWeight.Bold)
        }
    }
    Spacer(Modifier.height(10.dp))
    SmallButton("Отмена", onClick = onDismiss)
}
