/*
 * Draws the trailing switch for the whitelist row from the whitelist flag captured at
 * construction, using the same skip-or-draw test as the auto-refresh switch.
 */
package store.monych.moonship.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class OtherScreensSettingsWhitelistToggle(
        private val whitelist: Boolean
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        if (changed and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // Start and end events are each guarded by isTraceInProgress, so nothing is traced
                // unless a trace is running. This key matches the one OtherScreensSettingsGroup1
                // uses when it remembers this lambda.
                traceEventStart(
                        -1836974989,
                        changed,
                        -1,
                        "store.monych.moonship.ui.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (OtherScreens.kt:143)"
                )
            }
            Toggle(
                    whitelist,
                    composer,
                    0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
