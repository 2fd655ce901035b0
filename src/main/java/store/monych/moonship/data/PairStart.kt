/*
 * Holds the server's reply to starting a pair session: the code and QR link to show, the token
 * that authorizes polling, and the lifetime and suggested poll interval in seconds.
 */
package store.monych.moonship.data

/** Ответ старта pair-сессии. [toString] без pollToken — чтобы не уходил в логи. */
data class PairStart(
    val pairId: String,
    val code: String,
    val qrUrl: String,           // deep-link на бота
    val pollToken: String,       // авторизует опрос
    val expiresIn: Int,          // секунды
    val pollInterval: Int,       // предложение сервера, секунды
    val botUsername: String,
) {
    override fun toString(): String =
        "PairStart(pairId=$pairId, expiresIn=$expiresIn, pollInterval=$pollInterval)"
}
