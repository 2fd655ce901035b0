/*
 * Probes every pair from yt and gv concurrently on the IO dispatcher and returns one Boolean per
 * pair.
 */
package store.monych.moonship.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Параллельная проба всех пар из yt и gv на IO-диспетчере. */
private suspend fun CoroutineScope.tunnelYoutubeCheckAll(
    yt: List<Pair<String, String>>,
    gv: List<Pair<String, String>>,
    service: MoonVpnService
): List<Boolean> {
    val all = yt + gv
    // Order is kept: with 2 yt pairs and 1 gv pair, index 2 is the gv result.
    return all.map { (h, p) ->
        async(Dispatchers.IO) { service.probeYoutube(h, p) }
    }.awaitAll()
}
