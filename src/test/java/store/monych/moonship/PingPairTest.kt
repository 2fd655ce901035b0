package store.monych.moonship

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.monych.moonship.data.AppState
import store.monych.moonship.data.PairApi
import store.monych.moonship.data.SplitTunnel
import store.monych.moonship.data.Services
import store.monych.moonship.ui.ConfirmUi
import store.monych.moonship.ui.confirmDeviceByCode

@RunWith(RobolectricTestRunner::class)
class PingPairTest {
    @Before fun key() { assertNull(runBlocking { AppState.importKey(StandIn.key) }) }

    @Test fun pingsAreMeasuredDirectlyWhileDisconnected() {
        AppState.measurePings()
        // measurePings returns before the results arrive, so the wait lasts until pinging has
        // ended and the map holds entries.
        waitUntil("pings") { !AppState.pinging.value && AppState.pings.value.isNotEmpty() }
        val p = AppState.pings.value
        assertNotNull(p["🇩🇪 Германия 1"])
        // A node with no measured ping reads as null, so bestPing is compared with the minimum of
        // the non-null values only.
        assertNull(p["🇫🇮 Финляндия 1"])
        assertEquals(AppState.bestPing(), p.values.filterNotNull().min())
    }

    @Test fun thePhoneConfirmsATvByItsCode() {
        val api = PairApi(Services.api) { AppState.prefs.subUrl }
        // Plays the TV side by starting a pairing straight against the backend; the code in the
        // reply is what the phone then confirms.
        val start = Services.api.json("POST", "/api/v1/app/tv/pair/start", org.json.JSONObject().put("device_name", "Гостиная").put("device_kind", "other")).second
        val result = mutableStateOf<ConfirmUi>(ConfirmUi.Loading)
        runBlocking { confirmDeviceByCode(api, start.getString("code"), result) }
        assertEquals(ConfirmUi.Done("Гостиная"), result.value)
        // A code other than the one the backend issued must end in ConfirmUi.Error.
        runBlocking { confirmDeviceByCode(api, "000000", result) }
        assertTrue(result.value is ConfirmUi.Error)
    }

    @Test fun splitTunnelPlans() {
        // With mode 1 and the app's own package as the only chosen one, the own package is
        // disallowed and a warning is given.
        val only = SplitTunnel.plan(1, emptySet(), setOf("own"), "own")
        assertEquals(listOf("own"), only.disallowed)
        assertNotNull(only.warning)
        assertEquals(listOf("a.b"), SplitTunnel.plan(1, setOf("x"), setOf("a.b"), "own").allowed)
        // In mode 0 with whitelist set, both the other app and the own package end up disallowed.
        assertTrue(SplitTunnel.plan(0, setOf("x"), emptySet(), "own", whitelist = true).disallowed.containsAll(listOf("x", "own")))
    }
}
