/*
 * The VPN service. START brings up a tunnel of a new lifeGen: the split-tunnel plan, the nodes of
 * AppState (through Xray-core where a node needs it) or the DPI bypass module, and a sing-box
 * config with a selector "proxy" and the Clash API, then watches the real node. STOP tears it down
 * through stopVpnCleanup.
 */
package store.monych.moonship.vpn

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import io.nekohasekai.libbox.CommandServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import store.monych.moonship.R
import store.monych.moonship.data.AppState
import store.monych.moonship.data.SplitTunnel
import store.monych.moonship.dpi.ByeDpi
import store.monych.moonship.dpi.DpiPhase
import store.monych.moonship.dpi.DpiProcess
import store.monych.moonship.dpi.DpiState

class MoonVpnService : VpnService() {
    val lifeGen = AtomicInteger()
    @Volatile var xrayPorts: Map<String, Int> = emptyMap()
    val auto = AutoNodeManager(AutoNodeStore())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var startJob: Job? = null
    @Volatile private var watchJob: Job? = null
    @Volatile private var server: CommandServer? = null
    @Volatile private var dpi: DpiProcess? = null
    @Volatile private var pfd: ParcelFileDescriptor? = null
    @Volatile private var upAt = 0L
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = NotificationCompat.Builder(this, "vpn").setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Moonship").setOngoing(true).build()
        ServiceCompat.startForeground(this, 1, n,
            if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0)
        val oldGen = lifeGen.get()
        if (intent?.action == "store.monych.moonship.STOP") {
            VpnState.status.value = VpnStatus.STOPPING
            teardown(oldGen, startId)
            return Service.START_NOT_STICKY
        }
        val gen = lifeGen.incrementAndGet()
        VpnState.status.value = VpnStatus.CONNECTING
        val old = teardown(oldGen, startId)
        startJob = scope.launch { old.join(); startVpn(gen) }
        return Service.START_NOT_STICKY
    }

    override fun onRevoke() = VpnState.stop(this)

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Hands the resources of the running session to stopVpnCleanup. */
    private fun teardown(gen: Int, sid: Int): Job {
        val prev = startJob
        return scope.launch {
            prev?.cancelAndJoin(); watchJob?.cancelAndJoin()
            val api = VpnState.clash; val oldServer = server; val oldDpi = dpi; val oldPfd = pfd; val up = upAt
            VpnState.clash = null; server = null; dpi = null; pfd = null; upAt = 0
            stopVpnCleanup(prev, api, up, oldServer, oldDpi, gen, oldPfd, sid)
        }
    }

    private suspend fun startVpn(gen: Int) { try {
        val prefs = AppState.prefs
        val builder = Builder().setSession("Moonship").setMtu(9000)
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0).addDnsServer(InetAddress.getByName("172.19.0.2"))
        val plan = SplitTunnel.plan(prefs.splitMode, prefs.excluded, prefs.onlyApps, packageName, prefs.whitelist)
        plan.allowed.forEach { runCatching { builder.addAllowedApplication(it) } }
        plan.disallowed.forEach { runCatching { builder.addDisallowedApplication(it) } }
        plan.warning?.let { VpnLog.add(it) }
        val outbounds = JSONArray()
        val tags = ArrayList<String>()
        var first: String
        if (AppState.mode.value == 1) {
            DpiState.phase.value = DpiPhase.PICKING
            val key = ByeDpi.networkKey(this)
            val all = ByeDpi.strategies(this)
            val strategy = ByeDpi.saved(this, key)
                ?: ByeDpi.rank(this, key).firstOrNull()?.first?.also { ByeDpi.save(this, key, it) }
                ?: ByeDpi.pickOrder(this, key).first()
            dpi = DpiProcess.start(this, ByeDpi.MAIN_PORT, strategy) ?: error("модуль обхода не запустился")
            DpiState.active.value = all.indexOf(strategy)
            DpiState.phase.value = DpiPhase.RUNNING
            first = "bypass"
            outbounds.put(JSONObject().put("type", "socks").put("tag", first)
                .put("server", "127.0.0.1").put("server_port", ByeDpi.MAIN_PORT))
            tags.add(first)
        } else {
            val sel = AppState.selected.value
            // The protocol setting (auto, vless or hy2) keeps only the nodes of that protocol.
            val nodes = AppState.nodes.value.filter { prefs.protocol == "auto" || it.proto.name.lowercase() == prefs.protocol }.let { all -> if (sel == "auto") AutoNodeManager.rank(all) else all.filter { it.tag == sel } }
            if (nodes.isEmpty()) error("нет серверов")
            val xray = JSONObject().put("inbounds", JSONArray()).put("outbounds", JSONArray())
                .put("routing", JSONObject().put("rules", JSONArray()))
            val ports = HashMap<String, Int>()
            for (n in nodes) {
                tags.add(n.tag)
                if (!n.viaXray) { outbounds.put(n.outbound); continue }
                val port = ServerSocket(0).use { it.localPort }
                ports[n.tag] = port
                val i = ports.size
                xray.getJSONArray("inbounds").put(JSONObject().put("tag", "in$i").put("protocol", "socks")
                    .put("listen", "127.0.0.1").put("port", port))
                xray.getJSONArray("outbounds").put(JSONObject(n.xray.toString()).put("tag", "out$i"))
                n.xrayAux.forEach { xray.getJSONArray("outbounds").put(it) }
                xray.getJSONObject("routing").getJSONArray("rules").put(JSONObject().put("type", "field")
                    .put("inboundTag", JSONArray().put("in$i")).put("outboundTag", "out$i"))
                outbounds.put(JSONObject().put("type", "socks").put("tag", n.tag)
                    .put("server", "127.0.0.1").put("server_port", port))
            }
            if (ports.isNotEmpty()) XrayCore.start(xray.toString(), ports.keys.sorted().joinToString())?.let { error("Xray: $it") }
            xrayPorts = ports
            first = if (sel == "auto") auto.start(tags) ?: tags.first() else sel
        }
        pfd = builder.establish()
        val port = ServerSocket(0).use { it.localPort }
        val secret = UUID.randomUUID().toString()
        VpnLog.boxLogFile = File(filesDir, "box.log")
        val config = JSONObject()
            .put("log", JSONObject().put("level", "info").put("output", VpnLog.boxLogFile!!.path))
            .put("inbounds", JSONArray().put(JSONObject().put("type", "tun").put("tag", "tun-in")))
            .put("outbounds", JSONArray().put(JSONObject().put("type", "selector").put("tag", "proxy")
                .put("outbounds", JSONArray(tags)).put("default", first)).also { o ->
                    for (i in 0 until outbounds.length()) o.put(outbounds.get(i)) }
                .put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", JSONObject().put("final", "proxy"))
            .put("experimental", JSONObject().put("clash_api", JSONObject()
                .put("external_controller", "127.0.0.1:$port").put("secret", secret)))
        server = CommandServer().apply { startOrReloadService(config.toString()) }
        val api = ClashApi(port, secret, "127.0.0.1")
        VpnState.clash = api
        if (!selectStartNode(api, first)) VpnLog.add("не выбран узел $first")
        VpnState.activeTag.value = if (AppState.mode.value == 1) first else AppState.selected.value
        VpnState.realTag.value = first
        VpnState.groupTags.value = tags.toSet()
        upAt = System.currentTimeMillis()
        VpnState.since.value = upAt
        VpnState.status.value = VpnStatus.CONNECTED
        startNetworkMonitor()
        watchJob = scope.launch {
            launch { maintainLogs(this) }
            watchRealNode(api, tags, gen)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        VpnLog.add("ошибка запуска: ${e.message}")
        if (lifeGen.get() == gen) {
            VpnState.error.value = e.message ?: e.javaClass.simpleName
            withContext(Dispatchers.Main) { VpnState.stop(this@MoonVpnService) }
        }
    } }

    /** Measures the node the group routes through; on failure in auto mode bans it and moves on. */
    private suspend fun watchRealNode(api: ClashApi, tags: List<String>, gen: Int) {
        while (lifeGen.get() == gen) {
            val now = api.proxyNow()
            if (now != null) {
                val ping = api.delay(now, "https://www.gstatic.com/generate_204")
                VpnState.realTag.value = now
                VpnState.realPing.value = ping
                VpnState.lastRealTag.value = now
                VpnState.lastRealPing.value = ping
                VpnState.lastRealAt.value = System.currentTimeMillis()
                if (ping != null) auto.onSuccess(now)
                else if (AppState.mode.value == 0 && AppState.selected.value == "auto") {
                    when (val d = auto.onFailure(now, tags)) {
                        is AutoNodeManager.Decision.Switch -> {
                            VpnLog.add("узел $now не отвечает, переключаемся на ${d.tag}")
                            if (api.selectProxy(d.tag)) { api.closeAllConnections(); VpnState.realTag.value = d.tag }
                            continue
                        }
                        AutoNodeManager.Decision.Refetch -> if (AppState.refreshNow()) auto.afterRefetch()
                        else -> VpnLog.add("все узлы недоступны")
                    }
                }
            }
            delay(WATCH_MS)
        }
    }

    private fun startNetworkMonitor() {
        val cm = getSystemService(ConnectivityManager::class.java)
        netCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { setUnderlyingNetworks(arrayOf(network)) }
        }.also { runCatching { cm.registerDefaultNetworkCallback(it) } }
    }

    fun stopNetworkMonitor() {
        netCallback?.let { cb -> runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb) } }
        netCallback = null
    }

    /** Runs [block] on an IO thread; a failure or overrun is logged, never thrown. */
    suspend fun closeWithTimeout(name: String, timeoutMs: Long = 5_000, block: () -> Unit) {
        val r = withTimeoutOrNull(timeoutMs) { runCatching { runInterruptible(Dispatchers.IO) { block() } } }
        if (r == null) VpnLog.add("$name: не закрылся за $timeoutMs мс")
        else r.exceptionOrNull()?.let { VpnLog.add("$name: ${it.message}") }
    }

    fun logTunnelStats(api: ClashApi) {
        VpnLog.add("туннель: ${api.statsSnapshot()?.describe() ?: "?"}, задержки ${api.outboundDelays()}")
    }

    fun stopVpnMainTail(gen: Int, sid: Int) = stopIfCurrent(this, gen, sid)

    fun probeFetch(host: String, path: String, timeoutMs: Int): Boolean = probeBody(host, path, 1, timeoutMs, lifeGen.get())

    /** True when at least [min] bytes of https://[host][path] arrive while [gen] is still current. */
    fun probeBody(host: String, path: String, min: Int, timeoutMs: Int, gen: Int): Boolean {
        val c = URL("https://$host/${path.removePrefix("/")}").openConnection() as HttpURLConnection
        c.connectTimeout = timeoutMs; c.readTimeout = timeoutMs
        return try {
            c.inputStream.use { it.readNBytes(min).size >= min } && lifeGen.get() == gen
        } finally { c.disconnect() }
    }

    companion object {
        private const val WATCH_MS = 30_000L
    }
}

/*
 * Tears down a stopped VPN session in the background. It waits for the previous start job and logs
 * tunnel stats only if the tunnel came up. It then stops the bypass module, sing-box, Xray-core
 * and the TUN descriptor, each through closeWithTimeout. Shared state is reset only while lifeGen
 * still equals gen, so a start that began meanwhile keeps its state. The last step runs on the
 * main thread.
 */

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

/*
 * Probes every pair from yt and gv concurrently on the IO dispatcher and returns one Boolean per
 * pair.
 */

/** Параллельная проба всех пар из yt и gv на IO-диспетчере. */
private suspend fun CoroutineScope.tunnelYoutubeCheckAll(
    yt: List<Pair<String, String>>,
    gv: List<Pair<String, String>>,
    service: MoonVpnService
): List<Boolean> {
    val all = yt + gv
    // Order is kept: with 2 yt pairs and 1 gv pair, index 2 is the gv result.
    return all.map { (h, p) ->
        async(Dispatchers.IO) { service.probeYoutube(h, p) }
    }.awaitAll()
}

/** Задержки исходящих по последнему прогону. */
private fun ClashApi.outboundDelays(): Map<String, Int> = lastDelays()

/** Снимок статистики Clash API. */
private fun ClashApi.statsSnapshot(): ClashApi.Stats? = stats()

/** Текущий активный узел группы `proxy`. */
private fun ClashApi.proxyNow(): String? = now("proxy")

/** Сброс всех соединений через Clash API. */
private fun ClashApi.closeAllConnections(): Boolean = closeAll()

/** Переключаем группу `proxy` через Clash API. */
private fun ClashApi.selectProxy(to: String): Boolean = select("proxy", to)
