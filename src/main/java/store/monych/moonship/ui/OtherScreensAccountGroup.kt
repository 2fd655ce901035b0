/*
 * Draws the account section's three tappable rows inside a ColumnScope: renewal or payment, the
 * device list, and pairing a new device by QR code or six-digit code. Each row's click goes
 * straight to the matching callback, and the block keeps no other state. When its arguments are
 * unchanged, Compose skips the whole block and keeps the earlier output.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.QrCodeScanner

@Composable
internal fun ColumnScope.SubscriptionRows(
    onRenew: () -> Unit,
    onDevices: () -> Unit,
    onPairDevice: () -> Unit
) {
        // Only this first row passes true as the sixth argument; the other two rows pass
        // false.
        SettingRow(
            Icons.Outlined.CreditCard,
            "Продлить / Оплатить",
            "Продлить подписку или купить тариф картой через ЮMoney",
            "",
            false,
            true,
            null,
            onRenew
        )
        SettingRow(
            Icons.Outlined.Devices,
            "Устройства",
            "Сколько устройств подключено, отключить лишнее",
            "",
            false,
            false,
            null,
            onDevices
        )
        SettingRow(
            Icons.Outlined.QrCodeScanner,
            "Подключить устройство",
            "Телевизор или другой телефон: QR-код или 6 цифр с его экрана",
            "",
            false,
            false,
            null,
            onPairDevice
        )
}
