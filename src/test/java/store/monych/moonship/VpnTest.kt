/*
 * Connects and disconnects the VPN through MoonVpnService under Robolectric and checks the state
 * VpnState exposes. It looks at the status, the tag of the real node, the clash handle and the log
 * line written when the tunnel closes. deliver plays Android's part in running started-service
 * intents. It keeps one service instance, so the stop intent reaches the service that started the
 * tunnel.
 */
package store.monych.moonship

import android.app.Application
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import store.monych.moonship.data.AppState
import store.monych.moonship.vpn.MoonVpnService
import store.monych.moonship.vpn.VpnLog
import store.monych.moonship.vpn.VpnState
import store.monych.moonship.vpn.VpnStatus

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    /**
     * Read on each use, so it always gives the application Robolectric set up for the running
     * test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun key() { assertNull(runBlocking { AppState.importKey(StandIn.key) }) }

    /**
     * Null until the first deliver, which builds and creates the service; later intents reuse that
     * controller.
     */
    private var service: ServiceController<MoonVpnService>? = null

    /** Runs the intent that VpnState sent to the service, as Android would: one instance gets them all. */
    private fun deliver() {
        // nextStartedService takes the oldest intent not yet taken, so each deliver must follow
        // exactly one start or stop.
        val i: Intent = shadowOf(app).nextStartedService
        (service ?: Robolectric.buildService(MoonVpnService::class.java, i).create().also { service = it }).withIntent(i).startCommand(0, 1)
    }

    @Test fun connectThenDisconnect() {
        VpnState.start(app); deliver()
        // The wait also ends on an error, so the next line reports the error instead of a timeout.
        waitUntil("connected") { VpnState.status.value == VpnStatus.CONNECTED || VpnState.error.value != null }
        assertEquals(null, VpnState.error.value)
        // The real tag can arrive after CONNECTED, hence a second wait; it must be the tag of one
        // of the loaded nodes.
        waitUntil("real node") { VpnState.realTag.value.isNotEmpty() }
        assertTrue(VpnState.realTag.value in AppState.nodes.value.map { it.tag })
        assertNotNull(VpnState.clash)
        VpnState.stop(app); deliver()
        waitUntil("stopped") { VpnState.status.value == VpnStatus.STOPPED }
        assertNull(VpnState.clash)
        // The closing log line reports zero connections and zero kilobytes each way, matching a
        // tunnel that moved no traffic.
        assertTrue(VpnLog.snapshot().contains("туннель: соединений 0, отправлено 0 КБ, получено 0 КБ"))
    }
}
