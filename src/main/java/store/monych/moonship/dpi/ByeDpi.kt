package store.monych.moonship.dpi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.util.Log
import java.security.MessageDigest
import java.util.Random
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

object ByeDpi {

    const val MAIN_PORT = 10800
    private const val TEST_PORT = 10809

    val YT_SITES = listOf(
        "", "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
    )

    val GV_SITES = listOf(
        "",
        "", "",
        "", "",
        "", "",
        "", "",
        "", "",
        "", "",
        "", "",
        "", "",
        "",
    )

    val SITES = YT_SITES + GV_SITES

    const val DNS_SERVER = ""

    private val dnsCache = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

    fun clearDnsCache() { dnsCache.clear() }

    fun buildDnsQuery(name: String, id: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        fun w16(v: Int) { out.write((v ushr 8) and 0xff); out.write(v and 0xff) }
        w16(id); w16(0x0100); w16(1); w16(0); w16(0); w16(0)
        for (label in name.trimEnd('.').split('.')) {
            val b = label.toByteArray(Charsets.US_ASCII)
            out.write(b.size); out.write(b)
        }
        out.write(0); w16(1); w16(1)
        return out.toByteArray()
    }

    fun parseDnsAnswer(resp: ByteArray, len: Int, id: Int): ByteArray? {
        fun u16(a: ByteArray, i: Int) = ((a[i].toInt() and 0xff) shl 8) or (a[i + 1].toInt() and 0xff)
        if (len < 12) return null
        if (u16(resp, 0) != id || u16(resp, 2) and 0x8000 == 0 || u16(resp, 2) and 0x0f != 0) return null
        var p = 12
        fun skipName(): Boolean {
            while (p < len) {
                val n = resp[p].toInt() and 0xff
                if (n == 0) { p++; return true }
                if (resp[p].toInt() and 0xc0 == 0xc0) { p += 2; return true }
                p += 1 + n
            }
            return false
        }
        repeat(u16(resp, 4)) { if (!skipName()) return null; p += 4 }
        repeat(u16(resp, 6)) {
            if (!skipName() || p + 10 > len) return null
            val type = u16(resp, p)
            val rdlen = u16(resp, p + 8); p += 10
            if (p + rdlen > len) return null
            if (type == 1 && rdlen == 4) return resp.copyOfRange(p, p + 4)
            p += rdlen
        }
        return null
    }

    fun resolve(host: String, server: String = DNS_SERVER, port: Int = 53): ByteArray? {
        dnsCache[host]?.let { return it }
        val ip = viaUdp(host, server, port)
        if (ip != null) dnsCache[host] = ip
        return ip
    }

    private fun viaUdp(host: String, server: String, port: Int): ByteArray? {
        repeat(2) {
            try {
                java.net.DatagramSocket().use {
                    it.soTimeout = 1200
                    val id = Random().nextInt(65536)
                    val q = buildDnsQuery(host, id)
                    it.send(java.net.DatagramPacket(q, q.size, java.net.InetAddress.getByName(server), port))
                    val buf = ByteArray(1500)
                    val pkt = java.net.DatagramPacket(buf, buf.size)
                    it.receive(pkt)
                    parseDnsAnswer(buf, pkt.length, id)?.let { ip -> return ip }
                }
            } catch (_: Throwable) { }
        }
        return null
    }

    fun tlsParams(host: String, base: javax.net.ssl.SSLParameters = javax.net.ssl.SSLParameters()) =
        base.apply {
            serverNames = listOf(javax.net.ssl.SNIHostName(host))
            endpointIdentificationAlgorithm = "HTTPS"
        }

    private const val MAX_READ = 1_048_576

    const val HOST_TIMEOUT_MS = 4500

    fun fetchOnce(
        host: String, ip: ByteArray, proxyPort: Int,
        timeoutMs: Int = HOST_TIMEOUT_MS,
        factory: javax.net.ssl.SSLSocketFactory? = null,
    ): Boolean {
        fun left(deadline: Long) = (deadline - System.currentTimeMillis()).toInt()
        val deadline = System.currentTimeMillis() + timeoutMs
        val raw = java.net.Socket(java.net.Proxy(java.net.Proxy.Type.SOCKS,
            java.net.InetSocketAddress("", proxyPort)))
        var sock: javax.net.ssl.SSLSocket? = null
        val watchdog = Thread {
            try {
                Thread.sleep(timeoutMs + 200L)
                runCatching { sock?.close() }
                runCatching { raw.close() }
            } catch (_: InterruptedException) { }
        }
        watchdog.isDaemon = true
        watchdog.start()
        return try {
            raw.connect(java.net.InetSocketAddress(
                java.net.InetAddress.getByAddress(host, ip), 443), maxOf(left(deadline), 1))
            raw.soTimeout = maxOf(left(deadline), 1)
            val s = (factory ?: javax.net.ssl.SSLSocketFactory.getDefault()
                as javax.net.ssl.SSLSocketFactory)
                .createSocket(raw, host, 443, true) as javax.net.ssl.SSLSocket
            sock = s
            s.sslParameters = tlsParams(host, s.sslParameters)
            s.soTimeout = maxOf(left(deadline), 1)
            s.startHandshake()
            s.outputStream.write((
                "GET / HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n" +
                "Accept-Encoding: identity\r\n" +
                "User-Agent: Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/131.0 Mobile Safari/537.36\r\n\r\n"
                ).toByteArray())
            s.outputStream.flush()
            val ok = readWholeBody(s.inputStream) {
                s.soTimeout = maxOf(left(deadline), 1)
            }
            if (!ok) Log.d(TAG, "check $host: body incomplete")
            ok
        } catch (e: Exception) {
            Log.d(TAG, "check $host: ${e.javaClass.simpleName} ${e.message}")
            false
        } finally {
            watchdog.interrupt()
            runCatching { sock?.close() }
            runCatching { raw.close() }
        }
    }

    fun readWholeBody(inp: java.io.InputStream, beforeRead: () -> Unit = {}): Boolean {
        val hdr = StringBuilder()
        while (!hdr.endsWith("\r\n\r\n")) {
            beforeRead()
            val b = inp.read()
            if (b < 0) return false
            hdr.append(b.toChar())
            if (hdr.length > 32768) return false
        }
        val lines = hdr.toString().split("\r\n")
        val code = lines[0].split(' ').getOrNull(1)?.toIntOrNull() ?: return false
        if (code == 204 || code == 304 || code in 100..199) return true
        fun header(name: String) = lines.drop(1).firstOrNull {
            it.startsWith("$name:", ignoreCase = true)
        }?.substringAfter(':')?.trim()

        fun skipExactly(count: Long): Boolean {
            var left = count
            val buf = ByteArray(16 * 1024)
            while (left > 0) {
                beforeRead()
                val n = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) return false
                left -= n
            }
            return true
        }
        fun line(): String? {
            val sb = StringBuilder()
            while (true) {
                beforeRead()
                val b = inp.read()
                if (b < 0) return null
                if (b == '\n'.code) return sb.toString().trim()
                sb.append(b.toChar())
                if (sb.length > 64) return null
            }
        }
        val te = header("transfer-encoding")
        if (te != null && te.contains("chunked", ignoreCase = true)) {
            var total = 0L
            while (total < MAX_READ) {
                val size = (line() ?: return false).substringBefore(';').trim()
                    .toLongOrNull(16) ?: return false
                if (size == 0L) return true
                if (!skipExactly(size)) return false
                total += size
                if (line() == null) return false
            }
            return true
        }
        header("content-length")?.toLongOrNull()?.let {
            return skipExactly(minOf(it, MAX_READ.toLong()))
        }
        var total = 0L
        val buf = ByteArray(16 * 1024)
        while (total < MAX_READ) {
            beforeRead()
            val n = inp.read(buf)
            if (n < 0) return true
            total += n
        }
        return true
    }

    data class Score(
        val ok: Int,
        val total: Int,
        val ms: Long,
        val gvOk: Int = 0,
        val gvTotal: Int = 0,
    ) {
        val pct: Int get() = if (total == 0) 0 else ok * 100 / total
        val gvPct: Int get() = if (gvTotal == 0) 0 else gvOk * 100 / gvTotal
        override fun toString() = if (gvTotal > 0)
            "$ok" + "" + "$total, googlevideo $gvOk" + "" + "$gvTotal" else "$ok" + "" + "$total"
    }

    const val OVERALL_PCT = 80
    const val GV_PCT = 65
    const val BATCH = 20

    internal fun need(total: Int, pct: Int): Int {
        if (total == 0) return 0
        var ok = 0
        while (ok * 100 / total < pct) ok++
        return ok
    }

    /** Пороги accept/pick — единый источник истины. */
    fun accepts(ok: Int, total: Int, gvOk: Int, gvTotal: Int): Boolean =
        total > 0 && gvTotal > 0 &&
            ok * 100 / total >= OVERALL_PCT &&
            gvOk * 100 / gvTotal >= GV_PCT

    fun Score.pickPassed(): Boolean = accepts(ok, total, gvOk, gvTotal)

    fun Score.passed(): Boolean = pickPassed()

    suspend fun strictCheck(
        port: Int,
        sites: List<String> = SITES,
        check: (String, Int) -> Boolean = { h, p ->
            resolve(h)?.let { fetchOnce(h, it, p) } == true
        },
    ): Score = coroutineScope {
        val t0 = System.nanoTime()
        val gvSet = sites.filter { it.endsWith(".googlevideo.com") && it.startsWith("rr") }.toSet()
        val total = sites.size
        val gvTotal = gvSet.size
        val needOverall = need(total, OVERALL_PCT)
        val needGv = if (gvTotal > 0) need(gvTotal, GV_PCT) else 0
        var ok = 0; var done = 0; var gvOk = 0; var gvDone = 0
        for (chunk in sites.chunked(BATCH)) {
            val res = chunk.map { it to async(Dispatchers.IO) { check(it, port) } }
            for ((host, d) in res) {
                val good = d.await()
                done++; if (host in gvSet) gvDone++
                if (good) { ok++; if (host in gvSet) gvOk++ }
            }
            // Ранний выход: даже если все оставшиеся пройдут, хотя бы один из двух порогов недостижим.
            if (total - done + ok < needOverall || gvTotal - gvDone + gvOk < needGv) break
        }
        Score(ok, total, (System.nanoTime() - t0) / 1_000_000, gvOk, gvTotal)
    }

    suspend fun pickVerify(ctx: Context, strategy: String): Score {
        val proc = withContext(Dispatchers.IO) { DpiProcess.start(ctx, TEST_PORT, strategy) }
            ?: return Score(0, SITES.size, Long.MAX_VALUE, 0, GV_SITES.size)
        return try { strictCheck(TEST_PORT) } finally { proc.stop() }
    }

    suspend fun quickCheck(port: Int): Score = strictCheck(port)

    private const val TAG = ""

    private val PICK_FIRST = listOf(0, 14, 2, 4, 22, 8, 12, 3, 6, 5, 1)

    val byQuality = compareByDescending<kotlin.Pair<String, Score>> { it.second.gvPct }
        .thenByDescending { it.second.pct }
        .thenBy { it.second.ms }

    private var cache: List<String>? = null

    fun strategies(ctx: Context): List<String> = cache ?: ctx.assets.open("strategies.list")
        .bufferedReader().readLines()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .also { cache = it }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("dpi", Context.MODE_PRIVATE)

    fun savedRanking(ctx: Context, key: String): List<String> =
        prefs(ctx).getString("$key", null)?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()

    fun saved(ctx: Context, key: String): String? = savedRanking(ctx, key).firstOrNull()

    fun saveRanking(ctx: Context, key: String, list: List<String>) {
        prefs(ctx).edit().putString("$key", list.take(5).joinToString("\n")).apply()
    }

    fun save(ctx: Context, key: String, strategy: String) {
        saveRanking(ctx, key, listOf(strategy) + savedRanking(ctx, key).filter { it != strategy })
    }

    fun forget(ctx: Context, key: String) {
        prefs(ctx).edit().remove("$key").remove("$key").remove("$key").apply()
    }

    fun demote(ctx: Context, key: String, strategy: String) {
        val cur = savedRanking(ctx, key)
        if (strategy in cur) saveRanking(ctx, key, cur.filter { it != strategy })
    }

    fun networkKey(ctx: Context, network: Network? = null): String {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val net = network ?: cm.activeNetwork ?: return "none"
        val caps = cm.getNetworkCapabilities(net)
        val lp = cm.getLinkProperties(net)
        return if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
            val tm = ctx.getSystemService(TelephonyManager::class.java)
            val plmn = tm?.networkOperator?.takeIf { it.isNotEmpty() } ?: tm?.simOperator ?: "?"
            "cell:$plmn"
        } else {
            val gateways = lp?.routes?.filter { it.isDefaultRoute }
                ?.mapNotNull { it.gateway?.hostAddress }?.sorted()?.joinToString(",") ?: ""
            val dns = lp?.dnsServers?.mapNotNull { it.hostAddress }?.sorted()?.joinToString(",") ?: ""
            val raw = "${lp?.interfaceName}|$gateways|$dns|${lp?.domains}"
            val hash = MessageDigest.getInstance("SHA-1").digest(raw.toByteArray())
                .joinToString("") { "".format(it) }.take(16)
            "net:$hash"
        }
    }

    @Volatile var lastTried = 0
        private set

    fun pickOrder(ctx: Context, key: String?): List<String> {
        val all = strategies(ctx)
        val saved = (key?.let { savedRanking(ctx, it) } ?: emptyList()).filter { it in all }
        return (saved + PICK_FIRST.filter { it < all.size }.map { all[it] } + all).distinct()
    }

    /** Перебирает стратегии в порядке pickOrder до первой прошедшей проверку и возвращает до пяти лучших. */
    suspend fun rank(
        ctx: Context,
        key: String? = null,
        check: (suspend (String) -> Score)? = null,
    ): List<kotlin.Pair<String, Score>> {
        clearDnsCache()
        val order = pickOrder(ctx, key)
        val all = strategies(ctx)
        DpiState.total.value = order.size
        DpiState.checked.value = 0
        val t0 = System.currentTimeMillis()
        val top = mutableListOf<kotlin.Pair<String, Score>>()
        var tried = 0
        var found = false
        for (s in order) {
            coroutineContext.ensureActive()
            val score = check?.invoke(s) ?: pickVerify(ctx, s)
            DpiState.checked.update { it + 1 }
            tried++
            val num = all.indexOf(s) + 1
            Log.d(TAG, "variant $num: $score" + "" + score.ms + "")
            top.add(s to score)
            if (score.pickPassed()) { found = true; break }
        }
        lastTried = tried
        Log.i(TAG, "search: $tried variants in ${(System.currentTimeMillis() - t0) / 1000} s, found=$found")
        DpiState.checked.value = DpiState.total.value

        val proven = top.filter { it.second.pickPassed() }.sortedWith(byQuality)
        val weak = top.filter { !it.second.pickPassed() && it.second.ok > 0 }.sortedWith(byQuality)
        val reserve = if (found) {
            (key?.let { savedRanking(ctx, it) } ?: emptyList())
                .filter { it in all && top.none { t -> t.first == it } }
                .map { it to Score(0, SITES.size, 0, 0, GV_SITES.size) }
        } else emptyList()
        return (proven + weak + reserve).take(5)
    }
}
