/*
 * Wraps the TV pairing HTTP calls: one side starts a pairing and polls its status, and the other
 * looks it up and confirms it by id or by typed code. Each call goes through api.json and reads
 * the JSON body from the second element of the returned pair. Replies are mapped into PairStart,
 * PairPoll, PairInfo or PairConfirmed. The subUrl supplier is read again on every info or confirm
 * call. Start must run first, because poll needs the pair_id and poll_token that start returned.
 */
package store.monych.moonship.data

import java.net.URI

import org.json.JSONObject

/**
 * Checked client for the TV pairing endpoints, built on {@link ApiClient}.
 * The {@code pair_id} is validated against {@link Pairing#PAIR_ID} before it
 * is ever interpolated into a path, and the poll is authorised by the
 * server-issued {@code poll_token}.
 */
class PairApi(
    private val api: ApiClient,
    private val subUrl: () -> String = { "" },
) {

    // An empty subscription URL fails locally with 401, so no request is sent without the header.
    private fun subHeaders(): Map<String, String> =
        subUrl().takeIf { it.isNotEmpty() }
            ?.let { mapOf("X-Subscription-Url" to it) }
            ?: throw ApiError("unauthorized", 401)

    // A malformed id gets the same 404 as an unknown pairing, and it is rejected before it reaches
    // the URL path.
    private fun checkId(id: String) {
        if (!Pairing.PAIR_ID.matches(id)) throw ApiError("not_found", 404)
    }

    /** [deviceName] is the customer-typed device label, cut to 40 chars;
     *  an unknown [deviceKind] is sent as "other". */
    fun start(deviceName: String, deviceKind: String): PairStart {
        val o = api.json(
            "POST", "/api/v1/app/tv/pair/start",
            JSONObject()
                .put("device_name", deviceName.take(40))
                .put("device_kind", deviceKind.takeIf { it in Pairing.KINDS } ?: "other"),
        ).second
        // A start reply that fails parseStart's checks throws here, so the caller never gets an
        // unusable PairStart.
        return parseStart(o)
    }

    /** Polls the pairing status. */
    fun poll(pairId: String, pollToken: String): PairPoll {
        checkId(pairId)
        return parsePoll(
            api.json(
                "GET", "/api/v1/app/tv/pair/$pairId",
                headers = mapOf("Authorization" to "Bearer $pollToken"),
            ).second,
        )
    }

    /** The pending pairing's device label for the disclosure screen. */
    fun info(pairId: String): PairInfo {
        checkId(pairId)
        val o = api.json(
            "GET", "/api/v1/app/tv/pair/$pairId/info",
            headers = subHeaders(),
        ).second
        // When a field is missing, canConfirm becomes false, the kind "other" and expiresIn 0. The
        // name is trimmed, so a name of only whitespace becomes empty.
        return PairInfo(
            status = o.optString("status"),
            canConfirm = o.optBoolean("can_confirm", false),
            deviceName = o.optString("device_name", "").trim(),
            deviceKind = o.optString("device_kind", "other"),
            expiresIn = o.optInt("expires_in", 0),
        )
    }

    /**
     * Confirm a pending pairing by its scanned id; failures throw the
     * mapped [ApiError].
     */
    fun confirmById(pairId: String): PairConfirmed {
        checkId(pairId)
        val o = api.json(
            "POST", "/api/v1/app/tv/pair/$pairId/confirm",
            headers = subHeaders(),
        ).second
        return PairConfirmed(o.optString("device_name", ""), o.optString("device_kind", "other"))
    }

    /** Confirm by the code the customer typed. */
    fun confirmByCode(code: String): PairConfirmed {
        // When normalizeCode returns null, the call fails with 400 before any request is made.
        // Only the normalized form is sent.
        val clean = Pairing.normalizeCode(code) ?: throw ApiError("bad_code", 400)
        val o = api.json(
            "POST", "/api/v1/app/tv/pair/confirm",
            JSONObject().put("code", clean),
            headers = subHeaders(),
        ).second
        return PairConfirmed(o.optString("device_name", ""), o.optString("device_kind", "other"))
    }

    companion object {
        // A non-canonical pair_id, a code that is not six digits, an empty
        // poll token or a QR link for another pairing means the reply is not
        // a valid pairing → fail closed.
        fun parseStart(o: JSONObject): PairStart {
            val pairId = o.optString("pair_id")
            val code = o.optString("code")
            val qr = o.optString("qr_url")
            val pollToken = o.optString("poll_token")
            // All four checks must pass. For example, code "12a456", or a QR link whose parsed id
            // differs from pair_id, throws.
            if (!(Pairing.PAIR_ID.matches(pairId) && code.length == 6 &&
                    code.all { it.isDigit() } && pollToken.isNotEmpty() &&
                    Pairing.parsePairLink(qr) == pairId)
            ) {
                throw ApiError("bad_response", 201)
            }
            // Timings are clamped, so expires_in 0 becomes 1 and 7200 becomes 3600. A
            // poll_interval of 60 becomes 30, and a missing one defaults to 3.
            return PairStart(
                pairId = pairId,
                code = code,
                qrUrl = qr,
                pollToken = pollToken,
                expiresIn = o.optInt("expires_in", 300).coerceIn(1, 3600),
                pollInterval = o.optInt("poll_interval", 3).coerceIn(1, 30),
                botUsername = o.optString("bot_username", "").ifBlank { botFrom(qr) },
            )
        }

        /**
         * Nothing is validated here: missing fields become empty strings or 0, and status is
         * passed through as sent.
         */
        fun parsePoll(o: JSONObject): PairPoll = PairPoll(
            status = o.optString("status"),
            expiresIn = o.optInt("expires_in", 0),
            subscriptionUrl = o.optString("subscription_url", ""),
            messageRu = o.optString("message_ru", ""),
            limit = o.optInt("limit", 0),
        )

        /**
         * This takes the QR URL's path without its surrounding slashes, so the path "/x/" gives
         * "x". An unparsable URL gives an empty string.
         */
        private fun botFrom(qr: String): String =
            runCatching { URI(qr).path.trim('/') }.getOrDefault("")
    }
}
