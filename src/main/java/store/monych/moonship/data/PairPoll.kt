/*
 * Holds one parsed poll reply that PairMachine.step branches on, and fields the server leaves out
 * default to zero or empty.
 */
package store.monych.moonship.data

/**
 * Ответ опроса: ключ читается только при [status]=confirmed.
 * [toString] сознательно без subscriptionUrl — чтобы ключ не уходил в логи.
 */
data class PairPoll(
    val status: String,
    val expiresIn: Int = 0,
    val subscriptionUrl: String = "",
    val messageRu: String = "",
    val limit: Int = 0,
) {
    override fun toString(): String = "PairPoll(status=$status, expiresIn=$expiresIn)"
}
