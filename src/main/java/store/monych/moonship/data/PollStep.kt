/*
 * Models the result of one poll step: keep polling after a delay, hand over a subscription URL, or
 * stop with a state.
 */
package store.monych.moonship.data

/** Результат одного шага опроса. */
sealed class PollStep {
    data class Continue(
        val delayMs: Long,
        val expiresIn: Int? = null,
        val notice: String? = null
    ) : PollStep()

    data class Deliver(val subscriptionUrl: String) : PollStep()
    data class Stop(val state: PairState) : PollStep()
}
