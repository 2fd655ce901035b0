/*
 * Draws the account section's three tappable rows inside a ColumnScope: renewal or payment, the
 * device list, and pairing a new device by QR code or six-digit code. Each row's click goes
 * straight to the matching constructor callback, and the object keeps no other state. Compose
 * calls invoke with its Composer and changed flags, and when those allow it, the whole block is
 * skipped and the earlier output is kept.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class OtherScreensAccountGroup(
    private val onRenew: () -> Unit,
    private val onDevices: () -> Unit,
    private val onPairDevice: () -> Unit
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // Worked case: changed = 16 gives 16 and 17 = 16, so if the composer is also skipping, the
        // rows are not rebuilt. changed = 17 gives 17, which is not 16, so the rows are drawn.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    190417895,
                    changed,
                    -1,
                    "store.monych.moonship.ui.AccountScreen.<anonymous>.<anonymous>.<anonymous> (OtherScreens.kt:88)"
                )
            }
            // Only this first row passes true as the sixth argument; the other two rows pass
            // false.
            SettingRow(
                Icons.Outlined.CreditCard,
                "Продлить / Оплатить",
                "Продлить подписку или купить тариф картой через ЮMoney",
                null,
                false,
                true,
                null,
                onRenew,
                composer,
                0x301b0,
                0x58
            )
            SettingRow(
                Icons.Outlined.Devices,
                "Устройства",
                "Сколько устройств подключено, отключить лишнее",
                null,
                false,
                false,
                null,
                onDevices,
                composer,
                0x1b0,
                0x78
            )
            SettingRow(
                Icons.Outlined.QrCodeScanner,
                "Подключить устройство",
                "Телевизор или другой телефон: QR-код или 6 цифр с его экрана",
                null,
                false,
                false,
                null,
                onPairDevice,
                composer,
                0x1b0,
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
