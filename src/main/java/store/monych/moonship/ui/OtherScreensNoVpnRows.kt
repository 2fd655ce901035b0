/*
 * Draws a two-row section inside a ColumnScope: one row to pick again automatically and one to
 * choose a variant by hand, each sending its click to the matching callback. Neither row has a
 * subtitle or trailing content. The block is skipped when Compose's changed flags and skipping
 * state allow it.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.Refresh

@Composable
internal fun ColumnScope.noVpnRows(
        onRepick: () -> Unit,
        onManualStrategy: () -> Unit
) {
        // Only this row passes true as the sixth argument. The manual-choice row below passes
        // false, matching the first-row pattern of the other sections.
        SettingRow(
                Icons.Outlined.Refresh,
                "Подобрать заново",
                "",
                "",
                false,
                true,
                null,
                onRepick
        )
        SettingRow(
                Icons.AutoMirrored.Outlined.List,
                "Выбрать вариант вручную",
                "",
                "",
                false,
                false,
                null,
                onManualStrategy
        )
}
