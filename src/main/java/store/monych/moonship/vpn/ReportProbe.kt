/*
 * Runs one body probe on the service and always sends exactly one Boolean to the channel.
 */
package store.monych.moonship.vpn

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.channels.Channel

fun reportProbe(
    channel: Channel<Boolean>,
    service: MoonVpnService,
    host: String,
    path: String,
    min: Int,
    timeoutMs: Int,
    gen: Int,
    done: AtomicBoolean,
    errors: ConcurrentLinkedQueue<String>,
) {
    val r = runCatching { service.probeBody(host, path, min, timeoutMs, gen) }
    r.exceptionOrNull()?.let { e ->
        if (!done.get()) {
            // Keeps the text before the first dot and the exception class, so a.example.com
            // failing with IOException gives "a: IOException"; nothing is recorded once done is
            // set.
            errors.add("${host.substringBefore('.')}: ${e::class.java.simpleName}")
        }
    }
    // trySend never suspends, and a thrown probe counts as false.
    channel.trySend(r.getOrDefault(false))
}
