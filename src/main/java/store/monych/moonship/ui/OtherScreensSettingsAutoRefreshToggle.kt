/*
 * Draws the trailing switch for the automatic server refresh row, showing the autoRefresh value
 * captured when the object was made. It only reads that value and never changes it.
 */
package store.monych.moonship.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class OtherScreensSettingsAutoRefreshToggle(
        private val autoRefresh: Boolean
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // With changed = 2, 2 and 3 = 2, so a skipping composer jumps past the group and the
        // previous switch stays on screen. Any other value in the low two bits redraws it.
        if (changed and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                        -270230186,
                        changed,
                        -1,
                        "store.monych.moonship.ui.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (OtherScreens.kt:140)"
                )
            }
            Toggle(
                    autoRefresh,
                    composer,
                    0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
