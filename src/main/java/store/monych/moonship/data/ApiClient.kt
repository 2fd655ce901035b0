/*
 * Sends the app's API calls to the service hosts that Mirrors gives, working host first, through
 * an HttpTransport. A host that does not answer is skipped; the first answer wins and its host is
 * remembered. json sends and reads JSON and turns an error reply into ApiError; raw hands back the
 * reply as it came.
 */
package store.monych.moonship.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Ответ сервера: код, заголовки и тело. */
class HttpReply(val code: Int, private val headers: Map<String, String>, val body: ByteArray) {
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
    fun text(): String = String(body, Charsets.UTF_8)
}

/** Один HTTP-запрос; сбой связи — IOException. */
fun interface HttpTransport {
    @Throws(IOException::class)
    fun send(method: String, url: String, headers: Map<String, String>, body: ByteArray?, timeoutMs: Int): HttpReply
}

/** HttpTransport на HttpURLConnection. */
object UrlConnTransport : HttpTransport {
    override fun send(method: String, url: String, headers: Map<String, String>, body: ByteArray?, timeoutMs: Int): HttpReply {
        val con = URL(url).openConnection() as HttpURLConnection
        try {
            con.requestMethod = method
            con.connectTimeout = timeoutMs
            con.readTimeout = timeoutMs
            con.instanceFollowRedirects = false
            headers.forEach { (k, v) -> con.setRequestProperty(k, v) }
            if (body != null) {
                con.doOutput = true
                con.outputStream.use { it.write(body) }
            }
            val code = con.responseCode
            val bytes = (if (code >= 400) con.errorStream else con.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
            val hs = con.headerFields.filterKeys { it != null }.mapValues { it.value.firstOrNull() ?: "" }
            return HttpReply(code, hs, bytes)
        } finally {
            con.disconnect()
        }
    }
}

class ApiClient(
    val mirrors: Mirrors,
    private val http: HttpTransport,
    private val hwid: () -> String,
) {
    /** Запрос по [path] на каждом API-хосте по порядку, пока какой-то не ответит. */
    fun raw(method: String, path: String, headers: Map<String, String>, body: ByteArray?, timeoutMs: Int = 15_000): HttpReply {
        val hs = headers + mapOf("User-Agent" to Subscription.UA, "X-Hwid" to hwid())
        for (url in mirrors.candidates(path)) {
            val r = try { http.send(method, url, hs, body, timeoutMs) } catch (_: IOException) { continue }
            URL(url).host?.let { mirrors.markGood(it) }
            return r
        }
        throw ApiError("network", 0)
    }

    /** JSON-запрос: код ответа и тело; ответ не 2xx — [ApiError] с кодом и текстом сервера. */
    fun json(
        method: String,
        path: String,
        body: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
    ): Pair<Int, JSONObject> {
        val send = body?.toString()?.toByteArray(Charsets.UTF_8)
        val r = raw(method, path, headers + ("Accept" to "application/json") +
            (if (send != null) mapOf("Content-Type" to "application/json") else emptyMap()), send)
        val o = runCatching { JSONObject(r.text()) }.getOrNull()
        if (r.code !in 200..299) {
            throw ApiError(o?.optString("error").orEmpty().ifEmpty { "http_${r.code}" }, r.code,
                o?.optString("message_ru").orEmpty(), r.header("Retry-After")?.toIntOrNull() ?: 0)
        }
        return r.code to (o ?: throw ApiError("bad_response", r.code))
    }
}
