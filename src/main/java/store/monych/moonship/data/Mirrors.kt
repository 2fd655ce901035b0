package store.monych.moonship.data

import android.content.SharedPreferences
import java.net.URI
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Живой слой зеркал API и сайта. Подписанный список хостов принимается только при верной подписи
 * и только если его seq строго больше сохранённого (старые списки не откатывают клиента).
 * Встроенные хосты всегда остаются в списке.
 */
class Mirrors(private val p: SharedPreferences) {

    enum class Status { APPLIED, SAME, OLDER }

    val seq: Long get() = p.getLong(KEY_SEQ, 0L)

    /** Хост сервиса: корень канона или его поддомен, либо известное зеркало API/сайта. */
    fun isServiceHost(host: String?): Boolean {
        val h = host?.lowercase()?.trimEnd(*charArrayOf()) ?: return false
        if (h.isEmpty()) return false
        if (STATIC_SUFFIXES.any { h == it || h.endsWith(".$it") }) return true
        return h in apiHosts() || h in siteHosts()
    }

    companion object {
        private const val KEY_SEQ = "hosts_seq"
        private const val KEY_API = "hosts_api"
        private const val KEY_SITE = "hosts_site"
        const val MAX_HOSTS = 8
        // Жёстко зашитые хосты — всегда в списке.
        val BUILTIN_API = listOf("app.alpha-mirror.example", "vpn.beta-mirror.example")
        val BUILTIN_SITE = listOf("alpha-mirror.example", "beta-mirror.example")
        // Корни канона: сами они и их поддомены считаются хостами сервиса.
        val STATIC_SUFFIXES = listOf("alpha-mirror.example", "beta-mirror.example")
        private val SIG_RE = Regex("")
        private val HOST_RE = Regex("")

        /** Только голый origin вида `https://<хост>` без пути; иначе ''. */
        fun originHost(v: Any?): String {
            if (v !is String) return ""
            val s = v.trim()
            if (!s.startsWith("https://", true)) return ""
            var h = s.substring(8).lowercase()
            if (h.endsWith("/")) h = h.dropLast(1)
            h = h.trimEnd(*charArrayOf())
            return if (HOST_RE.matches(h)) h else ""
        }

        /** Один набор (`api`/`site`) → чистый список ≤ [MAX_HOSTS]; мусор → бросает [HostsError]. */
        fun cleanList(v: Any?, field: String): List<String> {
            if (v !is JSONArray) throw HostsError("$field: не массив")
            if (v.length() > MAX_HOSTS) throw HostsError("$field: больше $MAX_HOSTS записей")
            val res = ArrayList<String>()
            for (i in 0 until v.length()) {
                val h = originHost(v.opt(i))
                if (h.isEmpty()) throw HostsError("$field: запись не вида https://домен")
                if (h !in res) res += h
            }
            return res
        }

        /** Подпись проверяется над каноническим JSON блока без поля подписи. */
        fun verifyBlock(block: JSONObject, keys: Map<String, String> = UpdKeys.KEYS) {
            val sig = block.opt("") as? String ?: throw HostsError("у списка хостов нет подписи")
            if (!SIG_RE.matches(sig)) throw HostsError("подпись списка хостов повреждена")
            val pub = keys[""] ?: throw HostsError("")
            val body = JSONObject()
            val it = block.keys()
            while (it.hasNext()) {
                val k = it.next()
                if (k != "") body.put(k, block.opt(k))
            }
            val data = CanonJson.encode(body).toByteArray(Charsets.UTF_8)
            val ok = UpdKeys.verify(pub, data, Base64.getDecoder().decode(sig))
            if (!ok) throw HostsError("подпись списка хостов не совпала")
        }

        data class Block(val seq: Long, val api: List<String>, val site: List<String>)

        fun parseBlock(block: JSONObject): Block {
            val seqV = block.opt("seq")
            val seq = when (seqV) {
                is Int -> seqV.toLong(); is Long -> seqV; else -> throw HostsError("")
            }
            if (seq < 1 || seq > 9_007_199_254_740_992L) throw HostsError("")
            val api = cleanList(block.opt("api"), "api")
            if (api.isEmpty()) throw HostsError("")
            val site = if (block.has("site")) cleanList(block.opt("site"), "site") else emptyList()
            return Block(seq, api, site)
        }
    }

    // Сохранённый набор; записи не того вида отбрасываются.
    private fun stored(k: String): List<String> {
        val raw = p.getString("hosts_$k", "") ?: ""
        return raw.split(',').filter { HOST_RE.matches(it) }.take(MAX_HOSTS)
    }

    // Сохранённые + встроенные, без повторов, сохранённые первыми.
    private fun merged(stored: List<String>, builtin: List<String>): List<String> =
        LinkedHashSet(stored + builtin).toList()

    fun apiHosts(): List<String> = merged(stored("api"), BUILTIN_API)
    fun siteHosts(): List<String> = merged(stored("site"), BUILTIN_SITE)

    /** Есть ли запомненный рабочий API-хост, который всё ещё в списке. */
    fun hasGoodApi(): Boolean =
        apiHosts().contains(p.getString("hosts_cur_api", "") ?: "")

    // Запомненный рабочий хост — первым, остальные в прежнем порядке.
    private fun ordered(kind: String, hosts: List<String>): List<String> {
        val cur = p.getString("hosts_cur_$kind", "") ?: ""
        return if (cur in hosts) listOf(cur) + hosts.filter { it != cur } else hosts
    }

    fun orderedApi(): List<String> = ordered("api", apiHosts())
    fun orderedSite(): List<String> = ordered("site", siteHosts())

    /** Базы API (https), рабочий хост первым. */
    fun apiBases(): List<String> = orderedApi().map { "https://$it" }

    /** Запоминает рабочий хост, если он есть в списке. */
    fun markGood(host: String, kind: String = "api") {
        val h = host.lowercase()
        if (h in (if (kind == "api") apiHosts() else siteHosts()) &&
            (p.getString("hosts_cur_$kind", "") != h))
            p.edit().putString("hosts_cur_$kind", h).apply()
    }

    /** Принимает подписанный блок хостов: проверка подписи, разбор, затем anti-rollback по seq. */
    fun accept(block: JSONObject, keys: Map<String, String> = UpdKeys.KEYS): Status {
        verifyBlock(block, keys)
        val b = parseBlock(block)
        synchronized(this) {
            if (b.seq == seq) return Status.SAME
            if (b.seq < seq) return Status.OLDER
            p.edit()
                .putLong(KEY_SEQ, b.seq)
                .putString(KEY_API, b.api.joinToString(","))
                .putString(KEY_SITE, b.site.joinToString(","))
                .remove("hosts_cur_api").remove("hosts_cur_site")
                .commit()
        }
        return Status.APPLIED
    }

    /** Переносит URL на [host], сохраняя путь, запрос и фрагмент как есть; только для https-URL
     * известного хоста без userinfo и с портом 443. Иначе URL возвращается без изменений. */
    fun rewrite(url: String, host: String, known: List<String> = apiHosts()): String {
        if (url.startsWith("/") && !url.startsWith("//")) return "https://$host$url"
        val u = runCatching { URI(url) }.getOrNull() ?: return url
        if (!u.scheme.equals("https", true) || u.rawUserInfo != null ||
            (u.port != -1 && u.port != 443)) return url
        val h = u.host?.lowercase()?.trimEnd(*charArrayOf()) ?: return url
        if (h !in known) return url
        val withPath = "https://$host${u.rawPath}"
        val rawQ = u.rawQuery
        val withQ = if (rawQ == null) withPath else withPath + "?" + rawQ
        val rawF = u.rawFragment
        return if (rawF == null) withQ else withQ + "#" + rawF
    }

    /** Варианты [url] на каждом API-хосте по порядку; чужой абсолютный URL — только он сам. */
    fun candidates(url: String): List<String> {
        val known = apiHosts()
        if (rewrite(url, orderedApi().first(), known) == url &&
            !(url.startsWith("/") && !url.startsWith("//"))) {
            val h = runCatching { URI(url).host?.lowercase() }.getOrNull()
            if (h !in known) return listOf(url)
        }
        return orderedApi().map { rewrite(url, it, known) }
    }

    /** Ссылка на сайт: путь — к первому хосту сайта, известный URL — переносится на него. */
    fun siteLink(path: String): String {
        val site = orderedSite().first()
        return if (path.startsWith("/")) "https://$site$path" else rewrite(path, site, siteHosts())
    }
}
