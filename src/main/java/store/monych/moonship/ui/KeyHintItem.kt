/*
 * Shows a small 10 sp monospace hint with 14 sp line height and 16 dp horizontal padding, saying
 * the key can be copied from the personal account or the subscription email.
 */
package store.monych.moonship.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding

@Composable
fun KeyHintItem() {
    T(
        text = "Ключ можно скопировать из личного кабинета или из письма с подпиской",
        size = 10.sp, weight = FontWeight.Medium, color = C.muted,
        modifier = Modifier.padding(horizontal = 16.dp), mono = true,
        lineHeight = 14.sp
    )
}
