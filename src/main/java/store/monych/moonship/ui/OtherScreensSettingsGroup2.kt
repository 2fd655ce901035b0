/*
 * Draws a two-row section inside a ColumnScope: one row to pick again automatically and one to
 * choose a variant by hand, each sending its click to the matching callback. Neither row has a
 * subtitle or trailing content. The block is skipped when Compose's changed flags and skipping
 * state allow it.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class OtherScreensSettingsGroup2(
        private val onRepick: () -> Unit,
        private val onManualStrategy: () -> Unit
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                        -1249218957,
                        changed,
                        -1,
                        "store.monych.moonship.ui.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (OtherScreens.kt:146)"
                )
            }
            // Only this row passes true as the sixth argument. The manual-choice row below passes
            // false, matching the first-row pattern of the other sections.
            SettingRow(
                    Icons.Outlined.Refresh,
                    "Подобрать заново",
                    null,
                    null,
                    false,
                    true,
                    null,
                    onRepick,
                    composer,
                    0x30030,
                    0x5c
            )
            SettingRow(
                    Icons.AutoMirrored.Outlined.List,
                    "Выбрать вариант вручную",
                    null,
                    null,
                    false,
                    false,
                    null,
                    onManualStrategy,
                    composer,
                    0x30,
                    0x7c
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, neither SettingRow is called in this pass and the composer moves to
            // the end of this group.
            composer.skipToGroupEnd()
        }
    }
}
