/*
 * Runs one device-pairing session by polling a server until it delivers a subscription URL, stops,
 * or runs out of time, and publishes each stage through a state flow. Each call to run starts from
 * Starting, makes one start request, then alternates sleeping and polling, leaving PairMachine to
 * decide each next step. The deadline is tracked against the injected clock, so expiry is detected
 * without the server. The delivered URL goes to importKey, whose null result counts as success and
 * whose non-null result becomes the failure text.
 */
package store.monych.moonship.data

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Drives one pairing session against [api], emitting [PairState] into
 * [state]: start → waiting → poll until the pairing is delivered, stopped or
 * expired → hand the subscription URL to [importKey] → done.
 */
class PairFlow(
    private val api: PairApi,
    private val deviceName: String,
    private val deviceKind: String,
    private val importKey: suspend (String) -> String?,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    // Where the blocking HTTP calls run.
    private val ioContext: CoroutineContext = Dispatchers.IO,
) {
    // Holds only the latest state, and each run overwrites it from its first line.
    private val _state = MutableStateFlow<PairState>(PairState.Starting)
    val state: StateFlow<PairState> = _state

    // Runs the blocking API call on ioContext. Cancellation is rethrown, any
    // other failure is returned inside the Result.
    private suspend fun <T> call(block: () -> T): Result<T> {
        var result: Result<T> = runCatching { withContext(ioContext) { block() } }
        // runCatching also catches cancellation, so rethrowing it keeps a cancelled coroutine from
        // being reported as a failed call.
        result.onFailure { if (it is CancellationException) throw it }
        return result
    }

    /**
     * Run the whole flow to completion (or cancellation) and return the final
     * state. It resets to Starting first.
     */
    suspend fun run(onStarted: (PairStart) -> Unit = {}): PairState {
        _state.value = PairState.Starting
        var startResult: Result<PairStart> = call { api.start(deviceName, deviceKind) }
        // onFailure is inline, so this return leaves run itself without polling.
        startResult.onFailure {
            val failed = PairState.Failed(Pairing.startErrorText(it))
            _state.value = failed
            return failed
        }
        // Cannot throw here, because the failure case has already returned.
        var start: PairStart = startResult.getOrThrow()

        // The deadline is absolute milliseconds, e.g. expiresIn 300 at now 1000 gives 301000.
        var waiting: PairState.Waiting = PairState.Waiting(
            start,
            now() + start.expiresIn * 1000L,
        )
        _state.value = waiting
        onStarted(start)

        // Client-side cutoff against the flow clock, checked before every poll.
        sleep(start.pollInterval * 1000L)
        // The first poll waits one full interval (pollInterval 5 gives 5000 ms), then the cutoff
        // is checked.
        if (now() >= waiting.deadlineMs) {
            val expired = PairState.Expired()
            _state.value = expired
            return expired
        }
        var poll = call { api.poll(start.pairId, start.pollToken) }

        while (true) {
            // Every poll result, failed or not, goes through PairMachine, and only Deliver or Stop
            // ends the loop.
            when (val step = PairMachine.step(poll, start.pollInterval)) {
                is PollStep.Continue -> {
                    // The server may extend the session; without a new expiresIn the old deadline
                    // and notice are kept, so a notice changes only together with an expiry.
                    var newExpiry: Long? = null
                    if (step.expiresIn != null) {
                        newExpiry = now() + step.expiresIn * 1000L
                    }
                    waiting = waiting.copy(
                        deadlineMs = newExpiry ?: waiting.deadlineMs,
                        notice = if (step.expiresIn != null) step.notice else waiting.notice,
                    )
                    _state.value = waiting
                    sleep(step.delayMs)
                    // Checked after the sleep, so an expired session is never polled again.
                    if (now() >= waiting.deadlineMs) {
                        val expired = PairState.Expired()
                        _state.value = expired
                        return expired
                    }
                    poll = call { api.poll(start.pairId, start.pollToken) }
                }
                is PollStep.Deliver -> {
                    // Saving is published before importKey runs, which may take a while.
                    _state.value = PairState.Saving
                    var saved: Result<String?> = runCatching { importKey(step.subscriptionUrl) }
                    var savedError: Throwable? = saved.exceptionOrNull()
                    var savedValue: String? = saved.getOrNull()
                    if (savedError != null) {
                        // Cancellation propagates, and any other import error becomes a fixed
                        // error message.
                        if (savedError is CancellationException) throw savedError
                        savedValue = "Не удалось сохранить ключ"
                    }
                    var finalState: PairState
                    // A null result from importKey means the key was saved.
                    if (savedValue == null) {
                        finalState = PairState.Done
                    } else {
                        finalState = PairState.Failed(savedValue)
                    }
                    _state.value = finalState
                    return finalState
                }
                is PollStep.Stop -> {
                    // Stop carries its own terminal state, published and returned unchanged.
                    _state.value = step.state
                    return step.state
                }
            }
        }
    }
}
