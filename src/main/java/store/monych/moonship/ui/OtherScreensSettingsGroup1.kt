/*
 * Draws the first settings section: protocol choice, automatic server refresh with a switch,
 * always-on VPN guidance, the app exclusion list, and the whitelist of Russian sites with a
 * switch. Each row sends its click to the matching constructor callback. The two switches only
 * display autoRefresh and whitelist, so a changed value shows only once this class is built again
 * with it. The exclusion row's subtitle is rebuilt from excludedCount each time the block runs.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CallSplit
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda

internal class OtherScreensSettingsGroup1(
    private val protoText: String,
    private val onProtocol: () -> Unit,
    private val onAutoRefresh: () -> Unit,
    private val onAlwaysOn: () -> Unit,
    private val excludedCount: Int,
    private val onExclusions: () -> Unit,
    private val onWhitelist: () -> Unit,
    private val autoRefresh: Boolean,
    private val whitelist: Boolean
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1299611638,
                    changed,
                    -1,
                    "store.monych.moonship.ui.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (OtherScreens.kt:139)"
                )
            }
            // protoText is shown as the subtitle exactly as given. This row is the only one in the
            // section with true as the sixth argument.
            SettingRow(
                Icons.Outlined.Tune,
                "Протокол",
                protoText,
                null,
                false,
                true,
                null,
                onProtocol,
                composer,
                0x30030,
                0x58
            )
            // The switch is passed as SettingRow's trailing content through
            // rememberComposableLambda, whose key equals the trace key used inside
            // OtherScreensSettingsAutoRefreshToggle.
            SettingRow(
                Icons.Outlined.Sync,
                "Обновлять серверы автоматически",
                "каждый час и при подключении",
                null,
                false,
                false,
                rememberComposableLambda(
                        -270230186,
                        true,
                        OtherScreensSettingsAutoRefreshToggle(
                                autoRefresh
                        ),
                        composer,
                        54
                ) as Function2<Composer, Int, Unit>,
                onAutoRefresh,
                composer,
                0x1801b0,
                0x38
            )
            SettingRow(
                Icons.Outlined.Lock,
                "Постоянный VPN",
                "Там же включи «Блокировать подключения без VPN» (Kill-switch)",
                null,
                false,
                false,
                null,
                onAlwaysOn,
                composer,
                0x1b0,
                0x78
            )
            // A negative count means only the listed apps go through the VPN
            if (excludedCount > 0) {
                // For excludedCount = 3 this branch yields "Приложений мимо VPN: 3". The middle
                // branch is reached only at exactly 0, because positive values are taken here and
                // negative values fail the >= 0 test.
                val builder = StringBuilder()
                builder.append("Приложений мимо VPN: ")
                builder.append(excludedCount)
                builder.toString()
            } else if (excludedCount >= 0) {
                "Приложения мимо VPN"
            } else {
                val builder = StringBuilder()
                builder.append("Только с VPN: ")
                // Negating turns -2 into 2, so the subtitle reads "Только с VPN: 2" without a
                // minus sign. Whichever branch runs, its string is handed to SettingRow through
                // let.
                builder.append(-excludedCount)
                builder.toString()
            }.let { subtitle ->
                SettingRow(
                    Icons.Outlined.CallSplit,
                    "Исключения",
                    subtitle,
                    null,
                    false,
                    false,
                    null,
                    onExclusions,
                    composer,
                    0x30,
                    0x78
                )
            }
            // Same pattern as the auto-refresh row: the whitelist switch is remembered under the
            // key its own trace event uses, and the row's click goes to onWhitelist.
            SettingRow(
                Icons.Outlined.VerifiedUser,
                "Белые списки (сайты РФ напрямую)",
                "Банки, Госуслуги, маркетплейсы — без VPN",
                null,
                false,
                false,
                rememberComposableLambda(
                        -1836974989,
                        true,
                        OtherScreensSettingsWhitelistToggle(
                                whitelist
                        ),
                        composer,
                        54
                ) as Function2<Composer, Int, Unit>,
                onWhitelist,
                composer,
                0x1801b0,
                0x38
            )
            // Closes the trace section opened at the top only when tracing is active, so start and
            // end stay paired.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
