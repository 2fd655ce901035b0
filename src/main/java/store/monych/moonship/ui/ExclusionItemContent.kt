/*
 * Draws one row of a grouped, checkable list of apps as a lazy-list item. The caller supplies the
 * entries, the set of selected package names and a callback. Each tap gives the callback a new
 * selection with this row's package toggled, along with the stored mode value. The row's position
 * decides its corner rounding and whether a divider is drawn above it.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ExclusionItemContent(
    private val items: List<AppEntry>,
    private val selected: Set<String>,
    private val shown: List<AppEntry>,
    private val onApps: (Int, Set<String>) -> Unit,
    private val mode: Int,
    private val appsOverride: List<*>?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // A row counts as checked when its package name is in the selected set.
        val checked = entry.pkg in selected
        val isFirst = index == 0
        // The row is treated as last when its index equals the final index of shown, not of items.
        val isLast = index == shown.lastIndex
        // Only the first and last rows of the group get rounded corners.
        val shape = RoundedCornerShape(
            topStart = if (isFirst) 16.dp else 0.dp,
            topEnd = if (isFirst) 16.dp else 0.dp,
            bottomStart = if (isLast) 16.dp else 0.dp,
            bottomEnd = if (isLast) 16.dp else 0.dp,
        )
        Column(
            modifier = with(scope) {
                // Calling animateItem needs LazyItemScope, hence with(scope). Clipping comes
                // before background so the card colour follows the rounded shape.
                Modifier
                    .animateItem()
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .clip(shape)
                    .background(C.card)
            },
        ) {
            // A divider goes above every row except the first, so neighbouring rows in the group
            // are split by a single line.
            if (!isFirst) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color(0x1FBED7FF)),
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .tap {
                        // A new set is built rather than changed in place. With selected {a, b},
                        // tapping b passes {a}, and tapping c passes {a, b, c}.
                        onApps(mode, if (checked) selected - entry.pkg else selected + entry.pkg)
                    }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // AppIcon receives true only when no override list was supplied.
                AppIcon(entry, appsOverride == null)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    T(entry.label, 14.sp, FontWeight.SemiBold)
                    T(entry.pkg, 10.sp, FontWeight.Medium, C.muted)
                }
                // The checkbox mirrors the computed checked state. The row's tap handler changes
                // the selection, not the checkbox.
                CheckBox(checked)
            }
        }
    }

}
