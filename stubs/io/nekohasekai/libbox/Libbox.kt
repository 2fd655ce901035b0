/*
 * Stand-in for sing-box's Android library (libbox), which is native code that no registry serves.
 * It moves no traffic. CommandServer parses the config it is given and serves the Clash API that
 * vpn/ClashApi calls, on the configured port, from that config's outbounds and selector groups;
 * a delay is a TCP connect to the outbound's server, so an unreachable node has none.
 */
package io.nekohasekai.libbox

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class NetworkInterface(val name: String, val index: Int, val mtu: Int, val addresses: List<String>)

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class CommandServer {
    private var server: HttpServer? = null
    private val outbounds = LinkedHashMap<String, JSONObject>()
    private val history = HashMap<String, Int>()
    private val connections = JSONArray()

    /** Starts (or reloads) the service described by [config], a sing-box JSON config. */
    @Synchronized
    fun startOrReloadService(config: String) {
        closeService()
        val root = JSONObject(config)
        val list = root.getJSONArray("outbounds")
        for (i in 0 until list.length()) list.getJSONObject(i).let { outbounds[it.getString("tag")] = it }
        val api = root.getJSONObject("experimental").getJSONObject("clash_api")
        val (host, port) = api.getString("external_controller").split(':').let { it[0] to it[1].toInt() }
        val secret = api.optString("secret")
        server = HttpServer.create(InetSocketAddress(host, port), 0).apply {
            createContext("/") { ex -> ex.use { serve(it, secret) } }
            start()
        }
    }

    private fun serve(ex: HttpExchange, secret: String) {
        // With an empty secret this stub still demands the header "Bearer " exactly, while the
        // Clash API of sing-box skips the check when no secret is set.
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $secret") return reply(ex, 401, JSONObject())
        val parts = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // The url query parameter is ignored here; the Clash API uses it to choose what to fetch
        // through the proxy when testing a delay.
        val timeout = query["timeout"]?.toIntOrNull() ?: 5000
        when {
            parts == listOf("proxies") -> reply(ex, 200, JSONObject().put("proxies",
                JSONObject().also { o -> outbounds.keys.forEach { o.put(it, proxy(it)) } }))
            parts.size == 2 && parts[0] == "proxies" && ex.requestMethod == "PUT" -> {
                val name = JSONObject(ex.requestBody.readBytes().decodeToString()).getString("name")
                val group = outbounds[parts[1]]
                // Any outbound that lists members can be switched here; sing-box's Clash API
                // accepts this PUT only for selector groups and answers 400 for any other
                // outbound.
                if (group == null || name !in members(group)) return reply(ex, 400, JSONObject())
                group.put("now", name); reply(ex, 204, null)
            }
            parts.size == 2 && parts[0] == "proxies" ->
                outbounds[parts[1]]?.let { reply(ex, 200, proxy(parts[1])) } ?: reply(ex, 404, JSONObject())
            parts.size == 3 && parts[0] == "proxies" && parts[2] == "delay" ->
                delay(parts[1], timeout)?.let { reply(ex, 200, JSONObject().put("delay", it)) } ?: reply(ex, 504, JSONObject())
            parts.size == 3 && parts[0] == "group" && parts[2] == "delay" -> {
                val group = outbounds[parts[1]] ?: return reply(ex, 404, JSONObject())
                reply(ex, 200, JSONObject().also { o -> members(group).forEach { m -> delay(m, timeout)?.let { o.put(m, it) } } })
            }
            parts == listOf("connections") && ex.requestMethod == "DELETE" -> {
                for (i in 0 until connections.length()) connections.getJSONObject(i).put("closedAt", System.currentTimeMillis().toString())
                reply(ex, 204, null)
            }
            parts == listOf("connections") -> reply(ex, 200, JSONObject().put("connections", connections)
                .put("uploadTotal", 0).put("downloadTotal", 0))
            else -> reply(ex, 404, JSONObject())
        }
    }

    private fun members(group: JSONObject): List<String> =
        group.optJSONArray("outbounds")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

    private fun proxy(tag: String): JSONObject {
        val o = outbounds.getValue(tag)
        val out = JSONObject().put("name", tag).put("type", o.optString("type"))
            .put("history", JSONArray().also { h -> history[tag]?.let { h.put(JSONObject().put("delay", it)) } })
        if (o.has("outbounds")) out.put("all", JSONArray(members(o))).put("now", o.optString("now", members(o).firstOrNull() ?: ""))
        return out
    }

    private fun delay(tag: String, timeoutMs: Int): Int? {
        val o = outbounds[tag] ?: return null
        val t0 = System.nanoTime()
        return runCatching {
            Socket().use { it.connect(InetSocketAddress(o.getString("server"), o.getInt("server_port")), timeoutMs) }
            ((System.nanoTime() - t0) / 1_000_000).toInt().coerceAtLeast(1)
        }.getOrNull().also { if (it != null) history[tag] = it else history.remove(tag) }
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject?) {
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    @Synchronized
    fun closeService() {
        server?.stop(0); server = null
        outbounds.clear(); history.clear()
    }

    fun close() = closeService()
}
