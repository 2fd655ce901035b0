/*
 * Tears down a stopped VPN session in the background. It waits for the previous start job and logs
 * tunnel stats only if the tunnel came up. It then stops the bypass module, sing-box, Xray-core
 * and the TUN descriptor, each through closeWithTimeout. Shared state is reset only while lifeGen
 * still equals gen, so a start that began meanwhile keeps its state. The last step runs on the
 * main thread.
 */
package store.monych.moonship.vpn

import android.os.ParcelFileDescriptor
import io.nekohasekai.libbox.CommandServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import store.monych.moonship.dpi.DpiPhase
import store.monych.moonship.dpi.DpiProcess
import store.monych.moonship.dpi.DpiState

/** Тяжёлая фоновая уборка остановки (join старого старта, mux-лог, закрытие dpi/cs/xray). */
private suspend fun MoonVpnService.stopVpnCleanup(prev: Job?, api: ClashApi?, wasUp: Long, oldServer: CommandServer?, oldDpi: DpiProcess?, gen: Int, oldPfd: ParcelFileDescriptor?, sid: Int) {
    // Дожидаемся завершения предыдущего старта.
    prev?.join()
    // Логируем итоги только если туннель реально поднялся (wasUp > 0); ошибки логирования глотаем.
    if (api != null && wasUp > 0 && oldServer != null) runCatching { logTunnelStats(api) }
    // Runs whether or not the tunnel ever came up.
    VpnLog.sanitizeBoxLog()
    // Останавливаем модуль обхода с тайм-аутом.
    oldDpi?.let { closeWithTimeout("модуль обхода", 3_000) { it.stop() } }
    // Если за эту же остановку стартовал новый запуск (сменилось поколение) — не затираем его фазу.
    if (lifeGen.get() == gen) DpiState.phase.value = DpiPhase.IDLE
    // closeService and close each get their own closeWithTimeout call, with no explicit timeout,
    // unlike the neighbouring steps.
    oldServer?.let { cs -> closeWithTimeout("sing-box") { cs.closeService() }; closeWithTimeout("sing-box") { cs.close() } }
    closeWithTimeout("Xray-core", 3_000) { XrayCore.stop() }
    // The TUN descriptor is closed after the cores have been stopped.
    oldPfd?.let { pfd -> closeWithTimeout("TUN", 3_000) { pfd.close() } }
    // Ссылки на порты ядра и сетевой монитор сбрасываем, только если поколение всё ещё наше.
    if (lifeGen.get() == gen) {
        xrayPorts = emptyMap(); stopNetworkMonitor()
    }
    // Пока сворачивали, мог стартовать новый запуск (изменил lifeGen) — его состояние не трогаем.
    if (lifeGen.get() != gen) return
    // The node tag, ping and group tags are cleared before status becomes STOPPED.
    VpnState.realTag.value = ""
    VpnState.realPing.value = null
    VpnState.groupTags.value = emptySet()
    VpnState.status.value = VpnStatus.STOPPED
    // Финальный хвост на главном потоке.
    withContext(Dispatchers.Main) { stopVpnMainTail(gen, sid) }
}
