/*
 * Builds a pick-one dialog body that lists strategy strings and marks the one equal to current. A
 * tap on a row passes that string to onPick, and the cancel button calls onDismiss. Like the QR
 * content, it is an invoke extension on ColumnScope, so it runs inside the caller's column. Rows
 * are composed lazily in a list capped at 420 dp tall, and longer lists scroll.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class StrategyDialogContent(
    private val list: List<String>,
    private val current: String,
    private val onPick: (String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        T("Вариант обхода", size = 16.sp, weight = FontWeight.ExtraBold)

        T(
            "Сохранится для текущей сети", size = 11.sp,
            weight = FontWeight.Medium, color = C.sub
        )

        Spacer(Modifier.height(10.dp))

        LazyColumn(
            modifier = Modifier.heightIn(max = 420.dp)
        ) {
            items(count = list.size) { index: Int ->
                val s = list[index]
                // Rows are matched by string equality, so every duplicate of current in the list
                // is shown as active.
                val active = s == current
                val shape = RoundedCornerShape(12.dp)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .cardBox(shape, active)
                        .tap(shape) { onPick(s) }
                        .padding(10.dp),
                ) {
                    // Labels are 1-based, so index 0 shows Вариант 1 and the raw string appears
                    // under it in small grey text.
                    val base = "Вариант ${index + 1}"
                    val label = if (active) "$base · текущий" else base

                    T(
                        text = label,
                        size = 13.sp,
                        weight = FontWeight.Bold
                    )

                    T(
                        text = s, size = 9.sp,
                        weight = FontWeight.Medium, color = C.sub, lineHeight = 12.sp
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        SmallButton(text = "Отмена", onClick = onDismiss)
    }
}
