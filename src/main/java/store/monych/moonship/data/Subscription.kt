/*
 * Downloads a subscription and turns it into nodes. The body is a list of vless:// and
 * hysteria2:// links, one a line, plain or base64. The userinfo and update-interval headers give
 * SubInfo and the refresh interval; the signature headers are checked with SubSig.
 */
package store.monych.moonship.data

import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object Subscription {
    const val UA = "Moonship-Android"

    /** Транспорт загрузки подписки. */
    var http: HttpTransport = UrlConnTransport

    class FetchResult(
        val body: String,
        val signed: Boolean,
        val sigTs: Long,
        val format: String,
        val updateHours: Int,
        val info: SubInfo?,
    )

    /** Первая https-ссылка в тексте ключа. */
    fun extractUrl(raw: String): String? = Regex("https://[^\\s\"'<>]+").find(raw)?.value

    /** Ссылка без запроса, фрагмента и конечного слэша, хост в нижнем регистре. */
    fun canonical(url: String): String {
        val u = runCatching { URI(url.trim()) }.getOrNull() ?: return url.trim()
        return "${u.scheme?.lowercase()}://${u.host?.lowercase()}${u.rawPath.orEmpty().trimEnd('/')}"
    }

    fun fetch(url: String, sigTs: Long, timeoutMs: Int = 15_000): FetchResult {
        val r = http.send("GET", url, mapOf("User-Agent" to UA), null, timeoutMs)
        if (r.code != 200) throw IOException("сервер ответил ${r.code}")
        val now = System.currentTimeMillis() / 1000
        val ts = when (val s = SubSig.verify(r.body, r.header("X-Moonship-Ts"), r.header("X-Moonship-Sig"),
            sigTs, now, UpdKeys.KEYS, Updater.MAX_AGE)) {
            is SubSig.Result.Ok -> s.ts
            is SubSig.Result.Bad -> throw IOException("подпись подписки: ${s.reason}")
            SubSig.Result.Unsigned -> null
        }
        val text = r.text().trim()
        val decoded = decode(text)
        return FetchResult(
            decoded ?: text, ts != null, ts ?: sigTs, if (decoded != null) "base64" else "plain",
            r.header("profile-update-interval")?.trim()?.toIntOrNull() ?: 0,
            r.header("subscription-userinfo")?.let { infoFromString(it) },
        )
    }

    private fun decode(text: String): String? = runCatching {
        String(Base64.getMimeDecoder().decode(text.replace('-', '+').replace('_', '/')), Charsets.UTF_8)
    }.getOrNull()?.takeIf { it.contains("://") }

    /** Разбор userinfo вида `upload=1; download=2; total=3; expire=4`; пусто — null. */
    fun infoFromString(s: String): SubInfo? {
        val m = s.split(';').mapNotNull { p ->
            p.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to (it[1].trim().toLongOrNull() ?: 0L) }
        }.toMap()
        if (m.isEmpty()) return null
        return SubInfo(m["upload"] ?: 0, m["download"] ?: 0, m["total"] ?: 0, m["expire"] ?: 0)
    }

    fun infoToString(i: SubInfo): String =
        "upload=${i.upload}; download=${i.download}; total=${i.total}; expire=${i.expire}"

    /** Ноды из тела подписки; строки, что не разобрались, пропускаются. */
    fun parse(body: String): List<Node> {
        val text = decode(body.trim()) ?: body
        val tags = HashSet<String>()
        return text.lines().mapNotNull { runCatching { link(it.trim()) }.getOrNull() }.map { n ->
            var tag = n.tag
            var i = 2
            while (!tags.add(tag)) tag = "${n.tag} ${i++}"
            n.copy(tag = tag)
        }
    }

    private fun link(s: String): Node? {
        val u = URI(s)
        val proto = when (u.scheme?.lowercase()) {
            "vless" -> Proto.VLESS
            "hysteria2", "hy2" -> Proto.HY2
            else -> return null
        }
        val host = u.host ?: return null
        val port = if (u.port > 0) u.port else 443
        val q = (u.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2); k to URLDecoder.decode(v, "UTF-8")
        }
        val remark = u.fragment?.trim().orEmpty().ifEmpty { "$host:$port" }
        // Флаг — пара региональных символов в начале подписи; из неё же ISO-код страны.
        val cps = remark.codePoints().toArray()
        val hasFlag = cps.size >= 2 && cps[0] in 0x1F1E6..0x1F1FF && cps[1] in 0x1F1E6..0x1F1FF
        val flag = if (hasFlag) String(cps, 0, 2) else ""
        val iso = if (hasFlag) "${'A' + (cps[0] - 0x1F1E6)}${'A' + (cps[1] - 0x1F1E6)}" else ""
        val label = remark.removePrefix(flag).trim()
        val country = label.replace(Regex("[\\s#№-]*\\d+$"), "").trim().ifEmpty { label }
        val transport = q["type"] ?: "tcp"
        val sni = q["sni"] ?: host
        val tls = JSONObject().put("enabled", true).put("server_name", sni)
        val out = JSONObject().put("tag", remark).put("server", host).put("server_port", port)
        if (proto == Proto.HY2) {
            out.put("type", "hysteria2").put("password", URLDecoder.decode(u.rawUserInfo ?: "", "UTF-8"))
                .put("tls", tls.put("insecure", q["insecure"] == "1"))
        } else {
            out.put("type", "vless").put("uuid", u.userInfo ?: "")
            q["flow"]?.let { out.put("flow", it) }
            if (q["security"] == "reality") {
                tls.put("reality", JSONObject().put("enabled", true).put("public_key", q["pbk"] ?: "").put("short_id", q["sid"] ?: ""))
                    .put("utls", JSONObject().put("enabled", true).put("fingerprint", q["fp"] ?: "chrome"))
            }
            if (q["security"] in setOf("tls", "reality")) out.put("tls", tls)
            if (transport != "tcp") out.put("transport", JSONObject().put("type", transport)
                .put("path", q["path"] ?: "/").put("service_name", q["serviceName"] ?: ""))
        }
        // XHTTP есть только в Xray: такой узел идёт через него.
        val user = JSONObject().put("id", u.userInfo ?: "").put("encryption", "none").put("flow", q["flow"] ?: "")
        val server = JSONObject().put("address", host).put("port", port).put("users", JSONArray().put(user))
        val stream = JSONObject().put("network", "xhttp").put("security", q["security"] ?: "none")
            .put("xhttpSettings", JSONObject().put("path", q["path"] ?: "/").put("host", q["host"] ?: sni))
        val xray = if (proto != Proto.VLESS || transport != "xhttp") null else JSONObject()
            .put("protocol", "vless").put("tag", "proxy").put("streamSettings", stream)
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
        return Node(remark, remark, country, flag, iso, label, proto, host, port, out, transport, xray)
    }
}
