/*
 * Turns one poll outcome, either a parsed PairPoll or a failure, plus the server's suggested
 * interval into the next PollStep, and keeps no state between calls. Successful replies branch on
 * status, and failures branch on the ApiError code and HTTP status. Every Stop carries Expired or
 * Failed for the caller to show. Unrecognised statuses and errors keep polling at the base
 * interval.
 */
package store.monych.moonship.data

object PairMachine {
    /** Чистый шаг конечного автомата опроса pair-сессии. */
    fun step(result: Result<PairPoll>, intervalS: Int): PollStep {
        // The interval is clamped to 1–30 s, so 0 gives 1000 ms and 45 gives 30000 ms.
        val baseMs = intervalS.coerceIn(1, 30) * 1000L
        val err = result.exceptionOrNull()
        if (err == null) {
            val poll = result.getOrThrow()
            return when (poll.status) {
                "confirmed" -> if (poll.subscriptionUrl.startsWith("https://")) {
                    // Only an https URL is delivered, and an empty or other URL stops with Failed.
                    PollStep.Deliver(poll.subscriptionUrl)
                } else {
                    PollStep.Stop(PairState.Failed("Сервер не прислал ключ. Нажмите «Новый код»."))
                }
                "pending" -> if (poll.expiresIn > 0) {
                    // Polling continues while time remains, and an expiresIn of zero or less ends
                    // as Expired.
                    PollStep.Continue(baseMs, poll.expiresIn)
                } else {
                    PollStep.Stop(PairState.Expired())
                }
                "device_limit" -> when {
                    poll.expiresIn <= 0 -> PollStep.Stop(PairState.Expired())
                    else -> PollStep.Continue(
                        baseMs,
                        poll.expiresIn,
                        poll.messageRu.ifBlank {
                            "Достигнут лимит устройств. Отключите лишнее устройство в Личном кабинете на телефоне."
                        },
                    )
                }
                "expired", "rejected", "consumed" -> PollStep.Stop(PairState.Expired())
                else -> PollStep.Continue(baseMs)
            }
        }
        // Failures that are not ApiError retry at the base interval.
        val e = err as? ApiError ?: return PollStep.Continue(baseMs)
        return when {
            // Waits at least 5 s, so interval 2 gives 5000 ms.
            e.code == "network" -> PollStep.Continue(maxOf(baseMs, 5000L))
            e.status == 404 || e.status == 410 -> PollStep.Stop(PairState.Expired())
            e.status == 429 -> {
                // Сервер дал Retry-After — ждём не меньше (до лимита). Ноль — сторожевая пауза 10 с.
                val backoff = maxOf(baseMs, e.retryAfter.coerceIn(0, MAX_RETRY_AFTER_S) * 1000L)
                // retryAfter is clamped to 0–120 s. With interval 3 and retryAfter 300 the wait is
                // 120000 ms. With retryAfter 0 it is 3000, raised to 10000.
                PollStep.Continue(if (e.retryAfter <= 0) maxOf(backoff, 10_000L) else backoff)
            }
            // This is checked before the general 5xx rule, otherwise a disabled service would keep
            // being retried.
            e.status == 503 && e.code == "disabled" ->
                PollStep.Stop(PairState.Failed("Вход по QR временно выключен. Войдите по ключу."))
            e.status >= 500 -> PollStep.Continue(maxOf(baseMs, 5000L))
            e.status == 409 ->
                PollStep.Stop(PairState.Failed(e.messageRu.ifBlank {
                    "У аккаунта нет активной подписки. Продлите её и нажмите «Новый код»."
                }))
            e.status == 401 || e.status == 403 -> PollStep.Stop(PairState.Expired())
            e.status == 400 ->
                PollStep.Stop(PairState.Failed("Не удалось проверить устройство. Нажмите «Новый код»."))
            else -> PollStep.Continue(baseMs)
        }
    }

    // Сколько секунд ждать по Retry-After, не больше.
    const val MAX_RETRY_AFTER_S = 120
}
