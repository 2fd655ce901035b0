/*
 * Lists the pairing screen states. PairMachine.step stops only with Expired or Failed, while
 * Waiting keeps the start reply, a deadline in milliseconds and an optional notice.
 */
package store.monych.moonship.data

sealed class PairState {
    object Starting : PairState()
    data class Waiting(
        val start: PairStart,
        val deadlineMs: Long,
        val notice: String? = null,      // например, о лимите устройств
    ) : PairState()
    object Saving : PairState()
    object Done : PairState()
    data class Expired(val message: String = "Код истёк") : PairState()
    data class Failed(val message: String) : PairState()
}
