/*
 * Draws the first settings section: protocol choice, automatic server refresh with a switch,
 * always-on VPN guidance, the app exclusion list, and the whitelist of Russian sites with a
 * switch. Each row sends its click to the matching callback. The two switches only
 * display autoRefresh and whitelist, so a changed value shows only once the block is called again
 * with it. The exclusion row's subtitle is rebuilt from excludedCount each time the block runs.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CallSplit
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.VerifiedUser

@Composable
internal fun ColumnScope.connectionRows(
    protoText: String,
    onProtocol: () -> Unit,
    onAutoRefresh: () -> Unit,
    onAlwaysOn: () -> Unit,
    excludedCount: Int,
    onExclusions: () -> Unit,
    onWhitelist: () -> Unit,
    autoRefresh: Boolean,
    whitelist: Boolean
) {
    // protoText is shown as the subtitle exactly as given. This row is the only one in the
    // section with true as the sixth argument.
    SettingRow(
        Icons.Outlined.Tune,
        "Протокол",
        protoText,
        "",
        false,
        true,
        null,
        onProtocol
    )
    // The switch is passed as SettingRow's trailing content.
    SettingRow(
        Icons.Outlined.Sync,
        "Обновлять серверы автоматически",
        "каждый час и при подключении",
        "",
        false,
        false,
        { Toggle(autoRefresh) },
        onAutoRefresh
    )
    SettingRow(
        Icons.Outlined.Lock,
        "Постоянный VPN",
        "Там же включи «Блокировать подключения без VPN» (Kill-switch)",
        "",
        false,
        false,
        null,
        onAlwaysOn
    )
    // A negative count means only the listed apps go through the VPN
    (if (excludedCount > 0) {
        // For excludedCount = 3 this branch yields "Приложений мимо VPN: 3". The middle
        // branch is reached only at exactly 0, because positive values are taken here and
        // negative values fail the >= 0 test.
        "Приложений мимо VPN: $excludedCount"
    } else if (excludedCount >= 0) {
        "Приложения мимо VPN"
    } else {
        // Negating turns -2 into 2, so the subtitle reads "Только с VPN: 2" without a
        // minus sign. Whichever branch runs, its string is handed to SettingRow through
        // let.
        "Только с VPN: ${-excludedCount}"
    }).let { subtitle ->
        SettingRow(
            Icons.Outlined.CallSplit,
            "Исключения",
            subtitle,
            "",
            false,
            false,
            null,
            onExclusions
        )
    }
    // Same pattern as the auto-refresh row: the whitelist switch is the trailing content, and
    // the row's click goes to onWhitelist.
    SettingRow(
        Icons.Outlined.VerifiedUser,
        "Белые списки (сайты РФ напрямую)",
        "Банки, Госуслуги, маркетплейсы — без VPN",
        "",
        false,
        false,
        { Toggle(whitelist) },
        onWhitelist
    )
}
