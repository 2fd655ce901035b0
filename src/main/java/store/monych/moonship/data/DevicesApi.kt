/*
 * Wraps the ApiClient device endpoints and turns their JSON replies into DevicesInfo and
 * DisconnectResult. Each call rebuilds its headers from subUrl, so a changed subscription URL
 * applies from the next request on. disconnect feeds its own reply to the same parse as list, so a
 * reply without device fields yields an empty list and default limits. errorText maps any failure
 * to Russian UI text.
 */
package store.monych.moonship.data

import org.json.JSONObject

/**
 * Device management endpoints behind the subscription URL:
 *   GET  /api/v1/app/devices               -> list devices
 *   POST /api/v1/app/devices/disconnect    -> { ok, disconnected, was_current }
 *
 * The subscription URL is sent in the `X-Subscription-Url` header when it is
 * not empty.
 */
class DevicesApi(
    private val api: ApiClient,
    private val subUrl: () -> String,
) {
    private fun headers(): Map<String, String> {
        // An empty URL sends no header at all rather than an empty value.
        val url = subUrl().takeIf { it.isNotEmpty() } ?: return emptyMap()
        return mapOf("X-Subscription-Url" to url)
    }

    fun list(): DevicesInfo =
        parse(api.json("GET", "/api/v1/app/devices", null, headers()).second)

    fun disconnect(id: Long): DisconnectResult {
        val r = api.json(
            "POST", "/api/v1/app/devices/disconnect",
            JSONObject().put("id", id), headers(),
        )
        // Only the JSON object in the second slot of the returned pair is read.
        val o = r.second
        // A missing "ok" counts as success, while the other flags default to false.
        return DisconnectResult(
            ok = o.optBoolean("ok", true),
            disconnected = o.optBoolean("disconnected", false),
            wasCurrent = o.optBoolean("was_current", false),
            info = parse(o),
        )
    }

    companion object {
        const val LIMIT_429 =
            "Отключать устройства можно не чаще 5 раз в час. Попробуйте позже."

        val KINDS = setOf("phone", "tablet", "laptop", "device")

        fun parse(o: JSONObject): DevicesInfo {
            val arr = o.optJSONArray("devices")
            val devices = ArrayList<Device>()
            val n = arr?.length() ?: 0
            for (i in 0 until n) {
                // Entries that are not objects, or that lack an id, are skipped, so the list can
                // be shorter than the array.
                val d = arr?.optJSONObject(i) ?: continue
                if (!d.has("id")) continue
                // Kind is lowercased and checked against KINDS, so "Phone" becomes "phone" and
                // "watch" becomes "device".
                devices.add(
                    Device(
                        id = d.optLong("id"),
                        name = d.optString("name", "").ifBlank { "Устройство" },
                        kind = d.optString("kind", "device")
                            .lowercase().let { if (it in KINDS) it else "device" },
                        lastSeen = d.optString("last_seen", ""),
                        allowed = d.optBoolean("allowed", true),
                        isCurrent = d.optBoolean("is_current", false),
                    ),
                )
            }
            // With no count or used fields and 3 parsed devices, both count and used come out as
            // 3.
            val count = o.optInt("count", devices.size)
            return DevicesInfo(
                limited = o.optBoolean("limited", false),
                limit = o.optInt("limit", 0),
                count = count,
                used = o.optInt("used", count),
                overLimit = o.optBoolean("over_limit", false),
                // A missing or null current_id stays null instead of optLong's 0.
                currentId = if (o.has("current_id") && !o.isNull("current_id"))
                    o.optLong("current_id") else null,
                devices = devices,
            )
        }

        /** User-facing Russian text for any device-list failure. */
        fun errorText(e: Throwable): String = when {
            // The 429 check runs first, so a blank message still gets LIMIT_429. Later branches
            // only see other statuses.
            e is ApiError && e.status == 429 -> e.messageRu.ifBlank { LIMIT_429 }
            e is ApiError && e.messageRu.isNotBlank() -> e.messageRu
            // This only applies when messageRu is blank, since a non-blank message returns
            // earlier.
            e is ApiError && e.code == "network" -> "Нет связи с сервером. Проверьте интернет."
            e is ApiError && e.status == 401 -> "Подписка не найдена. Обновите ключ."
            else -> "Не удалось получить список устройств"
        }
    }
}
