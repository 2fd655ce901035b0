/*
 * Suspends until AppState.refreshNow(12000) returns; its Boolean result picks the toast text and
 * decides whether VpnState.start runs.
 */
package store.monych.moonship.ui

import android.content.Context
import store.monych.moonship.data.AppState
import store.monych.moonship.vpn.VpnState
import store.monych.moonship.vpn.VpnStatus

/** Обновляет список серверов, показывает тост и перезапускает подключённый VPN в режиме 0, если список изменился. */
internal suspend fun refreshServers(toast: (String) -> Unit, ctx: Context) {
    val updated = AppState.refreshNow(12000)
    toast(if (updated) "Список серверов обновлён" else "Серверы актуальны")
    // An unchanged list, any status but CONNECTED, or a mode other than 0 each skip the restart.
    if (updated && VpnState.status.value == VpnStatus.CONNECTED && AppState.mode.value == 0) {
        VpnState.start(ctx)
    }
}
