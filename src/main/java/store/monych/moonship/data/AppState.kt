/*
 * Keeps the app-wide subscription, node list, selection and ping state as observable flows,
 * mirrored into Prefs so it survives restarts. A subscription URL goes through importKey or the
 * refresh paths: Subscription.fetch downloads it, parse turns the body into nodes, and save
 * persists everything and starts a ping pass. init must run before anything else, since prefs is
 * lateinit. The refreshing and pinging flags keep a second refresh or ping job from starting while
 * one is running.
 */
package store.monych.moonship.data

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import store.monych.moonship.vpn.VpnLog
import store.monych.moonship.vpn.VpnState
import store.monych.moonship.vpn.VpnStatus

/** Общее состояние приложения. */
object AppState {

    /**
     * SupervisorJob keeps one failed background job from cancelling the scope, so later refreshes
     * and ping passes can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    lateinit var prefs: Prefs
        private set

    val hasKey = MutableStateFlow(false)

    val nodes = MutableStateFlow<List<Node>>(emptyList())
    val info = MutableStateFlow<SubInfo?>(null)
    /** tag -> пинг в мс (или null если недоступен) */
    val pings = MutableStateFlow<Map<String, Int?>>(emptyMap())
    /** Выбранная нода: тег, либо "auto". */
    val selected = MutableStateFlow("auto")
    val mode = MutableStateFlow(0)
    val refreshing = MutableStateFlow(false)
    val userName = MutableStateFlow("")
    val pinging = MutableStateFlow(false)

    fun init(ctx: Context) {
        prefs = Prefs(ctx)
        // Having a key means having a stored subscription URL.
        hasKey.value = prefs.subUrl.isNotEmpty()
        // A corrupt or missing cache gives an empty list instead of a crash at startup.
        nodes.value = runCatching { Subscription.parse(prefs.subCache) }.getOrDefault(emptyList())
        info.value = Subscription.infoFromString(prefs.subInfo)
        // выбранной ноды может не оказаться в списке
        val sel = prefs.selected
        // Example: a saved tag "de-1" that is missing from the cached nodes is reset to "auto" in
        // memory and in prefs.
        selected.value = if (sel == "auto" || nodes.value.any { it.tag == sel }) sel else "auto".also {
            prefs.selected = "auto"
        }
        mode.value = prefs.mode
        userName.value = prefs.userName
    }

    suspend fun importKey(raw: String): String? = withContext(Dispatchers.IO) {
        val url = Subscription.extractUrl(raw)
            ?: return@withContext "Это не похоже на ключ. Нужна ссылка вида https://vpn.service.example/incy-sub/…"
        // Принимаются только свои ссылки подписки.
        if (!SubFilter.isOurs(url)) {
            return@withContext "Это не ссылка Moonship. Нужна ссылка вида " +
                "https://vpn.service.example/incy-sub/… — её можно скопировать в боте " +
                "или в личном кабинете."
        }
        // Fetch failures become a message returned to the caller, not an exception.
        val res = runCatching { Subscription.fetch(url, prefs.subSigTs) }
            .getOrElse { return@withContext "Не удалось получить подписку: ${it.message ?: "нет связи"}" }
        val list = Subscription.parse(res.body)
        // An empty parse leaves the previous URL and cache untouched.
        if (list.isEmpty()) return@withContext "В подписке не нашлось серверов"
        prefs.subUrl = url
        save(res, list)
        hasKey.value = true
        // null means success; any string is an error for the user.
        null
    }

    private fun save(res: Subscription.FetchResult, list: List<Node>) {
        // An unsigned reply keeps the last signed timestamp.
        if (res.signed) prefs.subSigTs = res.sigTs
        prefs.subCache = res.body
        prefs.subFetchedAt = System.currentTimeMillis()
        prefs.subFormat = res.format
        // A zero or negative interval falls back to one hour.
        prefs.subUpdateHours = if (res.updateHours > 0) res.updateHours else 1
        // Info is replaced only when the response carries it.
        res.info?.let {
            prefs.subInfo = Subscription.infoToString(it)
            info.value = it
        }
        nodes.value = list
        // выбранная нода могла исчезнуть
        if (selected.value != "auto" && list.none { it.tag == selected.value }) {
            selected.value = "auto"
            prefs.selected = "auto"
        }
        measurePings()
    }

    fun cacheStale(): Boolean {
        // The interval is clamped to 1–24 hours. For example, 48 becomes 24 × 3,600,000 =
        // 86,400,000 ms.
        val ms = prefs.subUpdateHours.coerceIn(1, 24) * 3600_000L
        return System.currentTimeMillis() - prefs.subFetchedAt >= ms
    }

    /** Сигнатура набора серверов: тег, outbound и xray-конфиги каждой ноды. */
    private fun fingerprint(list: List<Node>): Int =
        list.joinToString("\n") { "${it.tag}|${it.outbound}|${it.xray}|${it.xrayAux}" }.hashCode()

    /**
     * Тихо перетягивает подписку в фоне. Возвращает true, если набор
     * серверов изменился.
     */
    suspend fun refreshNow(timeoutMs: Int = 8000): Boolean = withContext(Dispatchers.IO) {
        val url = prefs.subUrl
        if (url.isEmpty()) return@withContext false
        // The fingerprint is taken before the fetch. Comparing it with the new list shows whether
        // the server set changed.
        val before = fingerprint(nodes.value)
        refreshing.value = true
        try {
            val res = Subscription.fetch(url, prefs.subSigTs, timeoutMs)
            val list = Subscription.parse(res.body)
            // Returns false without saving. The finally block still clears refreshing.
            if (list.isEmpty()) return@withContext false
            save(res, list)
            fingerprint(list) != before
        } catch (e: Exception) {
            VpnLog.add("обновление подписки: ${e.message}")
            false
        } finally {
            refreshing.value = false
        }
    }

    /**
     * Подтянуть подписку в фоне. [force] = true — обновить немедленно,
     * иначе только если включено автообновление и кэш устарел.
     */
    fun refresh(force: Boolean = false) {
        val url = prefs.subUrl
        if (url.isEmpty() || refreshing.value) return
        // Without force, a fetch runs only when auto-refresh is on and the cache is stale.
        // Otherwise a ping pass runs if no pings exist yet.
        if (!force && (!prefs.autoRefresh || !cacheStale())) {
            if (pings.value.isEmpty()) measurePings()
            return
        }
        // The flag is set before launching, so a call made before the coroutine starts is already
        // rejected.
        refreshing.value = true
        scope.launch {
            runCatching {
                Subscription.fetch(url, prefs.subSigTs)
            }.mapCatching { res ->
                val list = Subscription.parse(res.body)
                if (list.isNotEmpty()) save(res, list)
            }.onFailure { VpnLog.add("обновление подписки: ${it.message}") }
            // runCatching and mapCatching swallow failures, so this line is reached either way.
            refreshing.value = false
        }
    }

    fun select(tag: String) {
        // The tag is not checked against nodes here; init and save later reset unknown tags to
        // "auto".
        selected.value = tag
        prefs.selected = tag
    }

    fun setMode(m: Int) {
        mode.value = m
        prefs.mode = m
    }

    fun setName(n: String) {
        userName.value = n
        prefs.userName = n
    }

    fun logout() {
        // mode and userName are not reset here.
        prefs.logout()
        nodes.value = emptyList()
        info.value = null
        pings.value = emptyMap()
        selected.value = "auto"
        hasKey.value = false
    }

    /** Пинг всех серверов: при подключённом VPN — замер ядра по группе
     *  proxy, иначе TCP-коннект до хостов. */
    fun measurePings() {
        val list = nodes.value
        if (list.isEmpty() || pinging.value) return
        pinging.value = true
        scope.launch {
            try {
                val api = VpnState.clash
                // The core's group test is used only while connected with clash available. A
                // failed test gives null and falls through to direct TCP timing.
                val delays = if (api != null &&
                    VpnState.status.value == VpnStatus.CONNECTED) {
                    runCatching {
                        api.testGroup("proxy", "https://www.gstatic.com/generate_204")
                    }.getOrNull()
                } else null

                if (delays == null) {
                    // VPN не подключён: TCP-коннект до хостов, кроме hy2.
                    val direct = list.filter { it.proto != Proto.HY2 }
                    // Each connect runs in parallel with a 2500 ms timeout, and an unreachable
                    // host maps to null. For example, 42,000,000 ns is recorded as 42.
                    val m = direct.map { n ->
                        async {
                            n.tag to runCatching {
                                val t0 = System.nanoTime()
                                Socket().use { s ->
                                    s.connect(InetSocketAddress(n.host, n.port), 2500)
                                }
                                ((System.nanoTime() - t0) / 1_000_000).toInt()
                            }.getOrNull()
                        }
                    }.awaitAll().toMap()
                    pings.value = m
                } else {
                    // Замер ядра есть только для тегов группы proxy;
                    // для остальных остаётся прежнее значение.
                    val measured = VpnState.groupTags.value
                    val old = pings.value
                    // Example: tag "a" in the measured group takes delays["a"], possibly null,
                    // while tag "b" outside the group keeps its old value.
                    pings.value = list.associate { n ->
                        n.tag to (if (n.tag in measured) delays[n.tag] else old[n.tag])
                    }
                }
            } finally {
                // This runs in finally, so a failed pass doesn't block later ones.
                pinging.value = false
            }
        }
    }

    /** Лучший пинг среди доступных серверов. */
    fun bestPing(): Int? = pings.value.values.filterNotNull().minOrNull()
}
