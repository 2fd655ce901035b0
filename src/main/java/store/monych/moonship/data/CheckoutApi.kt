/*
 * Creates checkout orders through an injected ApiClient, strictly checks the order and status JSON
 * the server returns, and polls an order until it reaches a final status or a time limit. checkout
 * posts a plan and returns a parsed Order. status fetches one status, sending the order's claim
 * token as a Bearer header. poll calls status in a loop, with the clock and sleep passed in. The
 * call order is checkout first, then poll using the order id and claim token from that Order.
 */
package store.monych.moonship.data

import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * `/api/v1/app/checkout` + `/order/{id}` — the app's own checkout. Each order carries a
 * `claim_token`; the app polls [status] (Bearer claim) until a final status.
 * Plain class + injectable [ApiClient]; [poll] takes `now`/`sleep` seams (suspending) so the
 * timeout + retry loop is deterministic in tests.
 */
class CheckoutApi(private val api: ApiClient) {

    /** `subscriptionUrl` and `hwid` are sent only when non-empty. */
    fun checkout(planKey: String, subscriptionUrl: String?, hwid: String): Order {
        // An unknown plan is rejected locally with status 400, before any network call.
        if (planKey !in PLAN_KEYS) throw ApiError("bad_plan", 400)
        val body = JSONObject().put("plan_key", planKey)
        if (!subscriptionUrl.isNullOrEmpty()) body.put("subscription_url", subscriptionUrl)
        if (hwid.isNotEmpty()) body.put("device_hwid", hwid)
        // The second element of the json result is the response body, and parseOrder throws if its
        // shape is wrong.
        return parseOrder(api.json("POST", "/api/v1/app/checkout", body).second)
    }

    fun status(orderId: String, token: String): OrderStatus {
        // A malformed id never reaches the network; it is reported as 404, so poll ends as
        // cancelled.
        if (!ORDER_ID_RE.matches(orderId)) throw ApiError("not_found", 404)
        return parseStatus(api.json("GET", "/api/v1/app/order/$orderId", headers = mapOf("Authorization" to "Bearer $token")).second)
    }

    /**
     * Poll until a final status or the hard timeout. 401/403/404/410 → the order is gone →
     * finish as cancelled. [onStatus] fires for EVERY polled status (incl. transient pending/paid)
     * so the UI can show live progress.
     */
    suspend fun poll(
        orderId: String, token: String, startedAt: Long,
        intervalMs: Long = POLL_MS, limitMs: Long = POLL_LIMIT_MS,
        now: () -> Long = System::currentTimeMillis,
        sleep: suspend (Long) -> Unit = { delay(it) },
        onStatus: (OrderStatus) -> Unit = {},
    ): OrderStatus {
        // The limit is measured from startedAt rather than from when poll is called. With the
        // defaults that allows at most 900 cycles (3,600,000 / 4,000), and fewer in practice
        // because request time also counts.
        while (now() - startedAt < limitMs) {
            try {
                val st = status(orderId, token)
                onStatus(st)
                if (st.status in FINAL) return st
            } catch (e: ApiError) {
                // Only ApiError is caught here; any other exception leaves poll.
                if (e.status in listOf(401, 403, 404, 410)) return OrderStatus("cancelled", "")
                // any other error → keep polling until the hard timeout
            }
            // The sleep also runs after a caught error, so retries keep the same interval.
            sleep(intervalMs)
        }
        // "timeout" is not in STATUSES; poll produces it itself and the server never sends it.
        return OrderStatus("timeout", "")
    }

    companion object {
        const val POLL_MS = 4_000L          // poll 4 s…
        const val POLL_LIMIT_MS = 3_600_000L // …hard-stop after 1 h
        val PLAN_KEYS = listOf("GB25_1M", "GB25_3M", "GB75_1M", "GB75_3M", "GB150_1M", "GB150_3M", "GB300_1M", "GB300_3M", "NL150", "NL200", "NL300", "NL1000")
        val ORDER_ID_RE = Regex("^app-[0-9a-f]{32}$")
        val TOKEN_RE = Regex("^[0-9a-f]{64}$")
        val STATUSES = setOf("pending", "paid", "ready", "expired", "cancelled")
        val FINAL = setOf("ready", "expired", "cancelled")

        /** Map gb × period onto a plan_key; null = unknown plan. */
        fun planKey(gb: Int, period: Int): String? {
            // Period 0 maps to _1M, 1 maps to _3M, and anything else to NL. For example, (75, 1)
            // gives "GB75_3M", (150, 5) gives "NL150", and (75, 2) gives "NL75", which is not in
            // PLAN_KEYS and so returns null.
            val p = when (period) {
                0 -> "GB${gb}_1M"
                1 -> "GB${gb}_3M"
                else -> "NL${gb}"
            }
            return if (p in PLAN_KEYS) p else null
        }

        /** Strict: id and token are server-minted shapes; never trust a malformed one. */
        fun parseOrder(o: JSONObject): Order {
            val orderId = o.optString("order_id"); val claim = o.optString("claim_token"); val pay = o.optString("payment_url")
            // Order parse failures carry status 201, while parseStatus uses 200.
            if (!ORDER_ID_RE.matches(orderId) || !TOKEN_RE.matches(claim) || !pay.startsWith("https://")) {
                throw ApiError("bad_response", 201)
            }
            // A missing amount becomes 0 and a missing renewal becomes false.
            return Order(orderId, claim, pay, o.optInt("amount_rub", 0), o.optString("plan_key"), o.optString("plan_title"),
                o.optString("expires_at"), o.optBoolean("renewal", false))
        }

        /** Strict: whitelist status; a `ready` without a real https subscription_url is an error. */
        fun parseStatus(o: JSONObject): OrderStatus {
            val st = o.optString("status")
            if (st !in STATUSES) throw ApiError("bad_response", 200)
            // The URL is empty when absent and is required only for ready.
            val sub = o.optString("subscription_url", "")
            if (st == "ready" && !sub.startsWith("https://")) throw ApiError("bad_response", 200)
            return OrderStatus(st, sub)
        }

        /** Readable message for any error (network / 4xx / server). */
        fun errorText(e: Throwable): String = when {
            e is ApiError && e.messageRu.isNotBlank() -> e.messageRu
            e is ApiError && e.status == 429 -> "Слишком много попыток. Подождите немного."
            e is ApiError && e.code == "network" -> "Нет связи с сервером оплаты. Проверьте интернет."
            e is ApiError && e.status == 503 -> "Оплата картой временно недоступна. Попробуйте позже."
            else -> "Не удалось создать заказ"
        }
    }
}
