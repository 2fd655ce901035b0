/*
 * Draws the general settings section: language, notifications and update check, each row
 * forwarding its click to the matching callback. The language row shows "Русский" as fixed text in
 * SettingRow's fourth slot rather than as a subtitle. The update row shows updateText as its
 * subtitle, so the caller controls what that row reports. Like the other sections, it draws
 * nothing new when Compose skips the group.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class OtherScreensSettingsGroup3(
        private val onLanguage: () -> Unit,
        private val onNotifications: () -> Unit,
        private val updateText: String,
        private val onCheckUpdate: () -> Unit
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                        1644856850,
                        changed,
                        -1,
                        "store.monych.moonship.ui.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (OtherScreens.kt:150)"
                )
            }
            // This is the only row in any of these sections that fills the fourth argument. The
            // language label is a constant here, not read from any setting.
            SettingRow(
                    Icons.Outlined.Language,
                    "Язык",
                    null,
                    "Русский",
                    false,
                    true,
                    null,
                    onLanguage,
                    composer,
                    0x30c30,
                    0x54
            )
            SettingRow(
                    Icons.Outlined.Notifications,
                    "Уведомления",
                    null,
                    null,
                    false,
                    false,
                    null,
                    onNotifications,
                    composer,
                    0x30,
                    0x7c
            )
            // updateText is passed straight through as the subtitle, so this row's text changes
            // only when the section is built again with a new value.
            SettingRow(
                    Icons.Outlined.SystemUpdate,
                    "Проверить обновления",
                    updateText,
                    null,
                    false,
                    false,
                    null,
                    onCheckUpdate,
                    composer,
                    0x30,
                    0x78
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
