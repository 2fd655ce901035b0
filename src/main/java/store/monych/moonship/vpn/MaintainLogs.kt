/*
 * Sanitizes the box log every 10 seconds and trims it on every 30th tick, about five minutes,
 * until the scope stops being active.
 */
package store.monych.moonship.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun maintainLogs(scope: CoroutineScope) {
    var tick = 0
    while (scope.isActive) {
        delay(10_000)
        VpnLog.sanitizeBoxLog()
        if (++tick % 30 == 0) {
            VpnLog.trimBoxLog()
        }
    }
}
