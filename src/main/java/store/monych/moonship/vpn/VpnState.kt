/*
 * Holds process-wide VPN state as observable state flows and sends control intents to
 * MoonVpnService. start clears error, then launches the service with the START action, and stop
 * sends the STOP action through a plain startService call.
 */
package store.monych.moonship.vpn

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide VPN status the UI observes. */
object VpnState {
    val status = MutableStateFlow(VpnStatus.STOPPED)
    val since = MutableStateFlow(0L)
    val error = MutableStateFlow<String?>(null)

    /** Clash API client while the VPN is up. */
    @Volatile
    var clash: ClashApi? = null

    /** Tag currently routing traffic ("auto" by default). */
    val activeTag = MutableStateFlow("auto")
    /** Active node measured via the real-traffic URL test. */
    val realTag = MutableStateFlow("")
    /**
     * Null means no ping value has been recorded yet.
     */
    val realPing = MutableStateFlow<Int?>(null)
    /** Last node measured via the real URL test, and when. */
    val lastRealTag = MutableStateFlow("")
    val lastRealPing = MutableStateFlow<Int?>(null)
    val lastRealAt = MutableStateFlow(0L)
    val groupTags = MutableStateFlow<Set<String>>(emptySet())

    fun start(ctx: Context) {
        error.value = null
        val intent = Intent(ctx, MoonVpnService::class.java)
            .setAction("store.monych.moonship.START")
        // Android requires this call to start the service while the app is in the background on
        // newer versions, and the service must then call startForeground soon.
        ContextCompat.startForegroundService(ctx, intent)
    }

    fun stop(ctx: Context) {
        val intent = Intent(ctx, MoonVpnService::class.java)
            .setAction("store.monych.moonship.STOP")
        ctx.startService(intent)
    }
}
