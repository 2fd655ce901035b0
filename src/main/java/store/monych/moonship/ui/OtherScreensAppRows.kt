/*
 * Draws the general settings section: language, notifications and update check, each row
 * forwarding its click to the matching callback. The language row shows "Русский" as fixed text in
 * SettingRow's fourth slot rather than as a subtitle. The update row shows updateText as its
 * subtitle, so the caller controls what that row reports. Like the other sections, it draws
 * nothing new when Compose skips the group.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.SystemUpdate

@Composable
internal fun ColumnScope.appRows(
        onLanguage: () -> Unit,
        onNotifications: () -> Unit,
        updateText: String,
        onCheckUpdate: () -> Unit
) {
    // This is the only row in any of these sections that fills the fourth argument. The
    // language label is a constant here, not read from any setting.
    SettingRow(
            Icons.Outlined.Language,
            "Язык",
            "",
            "Русский",
            false,
            true,
            null,
            onLanguage
    )
    SettingRow(
            Icons.Outlined.Notifications,
            "Уведомления",
            "",
            "",
            false,
            false,
            null,
            onNotifications
    )
    // updateText is passed straight through as the subtitle, so this row's text changes
    // only when the section is built again with a new value.
    SettingRow(
            Icons.Outlined.SystemUpdate,
            "Проверить обновления",
            updateText,
            "",
            false,
            false,
            null,
            onCheckUpdate
    )
}
