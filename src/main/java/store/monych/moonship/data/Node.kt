/*
 * Holds one route node: the native outbound JSON and, optionally, an Xray outbound together with
 * auxiliary outbounds. Every derived property re-reads these JSON objects on each access. viaXray
 * and serverFrag inspect the Xray object, and hasNative checks the outbound type. fragNote turns
 * the fragmentation markers into a diagnostic text, and kind builds a short label from proto,
 * transport and a flow value.
 */
package store.monych.moonship.data

import org.json.JSONObject

/**
 * Один узел маршрутов.
 *
 * `xray` != null  -> узел идёт через Xray (viaXray)
 */
data class Node(
    val tag: String,
    val remark: String,
    val country: String,
    val flag: String,
    val iso: String,
    val label: String,
    val proto: Proto,
    val host: String,
    val port: Int,
    val outbound: JSONObject,
    val transport: String = "tcp",
    val xray: JSONObject? = null,
    // Дополнительные outbound-ы, которые несутся вместе с xray-объектом.
    val xrayAux: List<JSONObject> = emptyList(),
    // true, если xray-объект пришёл целиком от сервера.
    val fromServerJson: Boolean = false,
) {
    val viaXray: Boolean get() = xray != null
    /**
     * Only the outbound types "vless" and "hysteria2" count; a missing type reads as an empty
     * string and gives false.
     */
    val hasNative: Boolean get() = outbound.optString("type") in setOf("vless", "hysteria2")

    // серверная фрагментация на Xray-пути: sockopt.dialerProxy, finalmask или proxySettings.tag.
    val serverFrag: Boolean get() {
        // Without an Xray object or its streamSettings there is no server fragmentation; past this
        // return xray is non-null.
        val ss = xray?.optJSONObject("streamSettings") ?: return false
        return (ss.optJSONObject("sockopt")?.optString("dialerProxy") ?: "").isNotEmpty() ||
            ss.has("finalmask") || (xray.optJSONObject("proxySettings")?.optString("tag") ?: "").isNotEmpty()
    }

    // что несёт фрагментацию — текстовая пометка для диагностики.
    val fragNote: String get() {
        val ss = xray?.optJSONObject("streamSettings")
        val parts = listOfNotNull(
            ("dialerProxy").takeIf { (ss?.optJSONObject("sockopt")?.optString("dialerProxy") ?: "").isNotEmpty()
                || (xray?.optJSONObject("proxySettings")?.optString("tag") ?: "").isNotEmpty() },
            "finalmask".takeIf { ss?.has("finalmask") == true }
        )
        // Server markers win: a node with both dialerProxy and finalmask gives "серверная
        // (dialerProxy+finalmask)". The soft client case needs Xray, an object not from the
        // server, and reality or tls security.
        return when {
            parts.isNotEmpty() -> "серверная (${parts.joinToString("+")})"
            viaXray && !fromServerJson && ss?.optString("security") in setOf("reality", "tls") ->
                "мягкая клиентская (ссылка без серверной)"
            else -> "нет"
        }
    }

    /** Короткая подпись протокола/транспорта. */
    val kind: String get() = when {
        // HY2 is checked first, so its transport value never affects the label.
        proto == Proto.HY2 -> "Hysteria2"
        transport == "xhttp" -> "VLESS XHTTP"
        transport == "tcp" -> {
            // flow ищем сначала в outbound, затем в settings.vnext[0].users[0] xray-объекта.
            val flow = outbound.optString("flow")
            // This is a substring match, so any flow value containing "vision" counts.
            if (flow.contains("vision")) "VLESS Vision"
            else if ((xray?.optJSONObject("settings")
                    ?.optJSONArray("vnext")
                    ?.optJSONObject(0)
                    ?.optJSONArray("users")
                    ?.optJSONObject(0)
                    ?.optString("flow") ?: "").contains("vision")) "VLESS Vision"
            else "VLESS"
        }
        else -> "VLESS ${transport.uppercase()}"
    }
}
