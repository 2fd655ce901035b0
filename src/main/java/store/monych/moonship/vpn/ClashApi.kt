package store.monych.moonship.vpn

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import org.json.JSONObject

class ClashApi(private val port: Int, private val secret: String, private val host: String = "") {

    fun now(group: String): String? = runCatching {
        get("/proxies/${enc(group)}", 3000).optString("now").takeIf { it.isNotEmpty() }
    }.getOrNull()

    fun lastDelays(): Map<String, Int> = runCatching { parseDelays(get("/proxies", 3000)) }.getOrElse { emptyMap() }

    fun stats(): Stats? = runCatching { parseStats(get("/connections", 4000)) }.getOrNull()

    fun select(group: String, name: String): Boolean = runCatching {
        request("PUT", "/proxies/${enc(group)}", JSONObject().put("name", name).toString(), 3000)
    }.isSuccess

    fun closeAll(): Boolean = runCatching { request("DELETE", "/connections", null, 3000) }.isSuccess

    fun delay(name: String, url: String, timeoutMs: Int = 5000): Int? = runCatching {
        val r = get(
            "/proxies/${enc(name)}/delay?url=${enc(url)}&timeout=$timeoutMs",
            timeoutMs + 3000
        )
        r.optInt("delay", 0).takeIf { it > 0 }
    }.getOrNull()

    fun testGroup(group: String, url: String, timeoutMs: Int = 6000): Map<String, Int> {
        val r = get(
            "/group/${enc(group)}/delay?url=${enc(url)}&timeout=$timeoutMs",
            timeoutMs + 8000
        )
        val out = HashMap<String, Int>()
        for (k in r.keys()) {
            val d = r.optInt(k, 0)
            if (d > 0) out[k] = d
        }
        return out
    }

    private fun get(path: String, timeoutMs: Int): JSONObject {
        val body = request("GET", path, null, timeoutMs).second
        return JSONObject(body.ifBlank { "{}" })
    }

    private fun request(method: String, path: String, body: String?, timeoutMs: Int): Pair<Int, String> {
        val s = Socket()
        try {
            s.connect(InetSocketAddress(host, port), 1500)
            s.soTimeout = timeoutMs
            val payload = body?.toByteArray()
            val head = buildString {
                append("$method $path HTTP/1.1\r\n")
                append("Host: $host:$port\r\n")
                append("Authorization: Bearer $secret\r\n")
                append("Accept: application/json\r\n")
                append("Accept-Encoding: identity\r\n")
                append("Connection: close\r\n")
                if (payload != null) {
                    append("Content-Type: application/json\r\n")
                    append("Content-Length: ${payload.size}\r\n")
                } else if (method != "GET") {
                    append("Content-Length: 0\r\n")
                }
                append("\r\n")
            }
            s.getOutputStream().run {
                write(head.toByteArray(Charsets.ISO_8859_1))
                payload?.let(::write)
                flush()
            }
            val (code, resp) = readResponse(s.getInputStream())
            if (code !in 200..299) throw IOException("clash api $code")
            return code to resp
        } finally {
            // ошибка закрытия сокета не должна ломать результат
            runCatching { s.close() }
        }
    }

    /** GET /connections глазами пользователя: активные, завершённые, суммы трафика. */
    data class Stats(val active: Int, val closed: Int, val uploadTotal: Long, val downloadTotal: Long) {
        fun describe(): String {
            val total = active + closed
            return "соединений $total, отправлено ${uploadTotal / 1024} КБ, получено ${downloadTotal / 1024} КБ"
        }
    }

    companion object {
        private const val MAX_BODY = 8 * 1024 * 1024
        private const val MAX_HEAD = 32 * 1024

        fun parseDelays(root: JSONObject): Map<String, Int> {
            val proxies = root.optJSONObject("proxies") ?: return emptyMap()
            val out = HashMap<String, Int>()
            for (name in proxies.keys()) {
                val hist = proxies.optJSONObject(name)?.optJSONArray("history") ?: continue
                if (hist.length() == 0) continue
                val d = hist.optJSONObject(hist.length() - 1)?.optInt("delay", 0) ?: 0
                if (d > 0) out[name] = d
            }
            return out
        }

        fun parseStats(root: JSONObject): Stats {
            val conns = root.optJSONArray("connections")
            val all = conns?.length() ?: 0
            var closed = 0
            for (i in 0 until all) {
                val closedAt = conns!!.optJSONObject(i)?.optString("closedAt") ?: ""
                if (closedAt.isNotEmpty()) closed++
            }
            return Stats(all - closed, closed, root.optLong("uploadTotal", 0), root.optLong("downloadTotal", 0))
        }

        /** @return (code, body). Понимает Content-Length и chunked; иначе — до EOF с лимитом. */
        fun readResponse(inp: InputStream): Pair<Int, String> {
            // Заголовки читаем побайтно до пустой строки ("\r\n\r\n").
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) {
                val c = inp.read()
                if (c < 0) throw IOException("clash api: connection closed")
                head.append(c.toChar())
                if (head.length > MAX_HEAD) throw IOException("clash api: header too long")
            }
            val lines = head.toString().split("\r\n")
            val code = lines[0].split(' ').getOrNull(1)?.toIntOrNull()
                ?: throw IOException("clash api: bad status line")
            val bodyOut = ByteArrayOutputStream()

            fun header(name: String): String? =
                lines.drop(1).firstOrNull { it.startsWith("$name:", ignoreCase = true) }
                    ?.substringAfter(':')?.trim()

            val clen = header("content-length")?.toLongOrNull()
            val chunked = header("transfer-encoding")?.contains("chunked", ignoreCase = true) == true

            if (chunked) {
                while (true) {
                    val size = readLine(inp).substringBefore(';').trim().toIntOrNull(16)
                        ?: throw IOException("clash api: bad chunk")
                    if (size == 0) break
                    if (bodyOut.size() + size > MAX_BODY) throw IOException("clash api: body too large")
                    copy(inp, bodyOut, size.toLong())
                    readLine(inp) // CRLF после данных чанка
                }
            } else if (clen != null) {
                if (clen > MAX_BODY) throw IOException("clash api: body too large")
                copy(inp, bodyOut, clen)
            } else {
                val buf = ByteArray(8192)
                while (true) {
                    val n = inp.read(buf)
                    if (n < 0) break
                    bodyOut.write(buf, 0, n)
                    if (bodyOut.size() > MAX_BODY) throw IOException("clash api: body too large")
                }
            }
            return code to bodyOut.toString("UTF-8")
        }

        private fun readLine(inp: InputStream): String {
            val sb = StringBuilder()
            while (true) {
                val c = inp.read()
                if (c < 0) throw IOException("clash api: truncated")
                if (c == '\n'.code) break
                if (c != '\r'.code) sb.append(c.toChar())
                if (sb.length > 64) throw IOException("clash api: bad chunk header")
            }
            return sb.toString()
        }

        private fun copy(inp: InputStream, out: ByteArrayOutputStream, n: Long) {
            val buf = ByteArray(8192)
            var left = n
            while (left > 0) {
                val got = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (got < 0) throw IOException("clash api: truncated body")
                out.write(buf, 0, got)
                left -= got
            }
        }

    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
