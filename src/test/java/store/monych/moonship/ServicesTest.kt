package store.monych.moonship

import android.content.Intent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.monych.moonship.data.ApkInstaller
import store.monych.moonship.data.AppState
import store.monych.moonship.data.Services
import store.monych.moonship.data.Updater
import store.monych.moonship.ui.disconnectDevice
import store.monych.moonship.ui.fetchDevices

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @Before fun key() { assertNull(runBlocking { AppState.importKey(StandIn.key) }) }

    @Test fun refreshKeepsAnUnchangedListAndReadsTheInfo() {
        AppState.nodes.value = emptyList()
        // nodes is emptied first, so four nodes afterwards shows that the refresh filled the list
        // itself.
        assertTrue(runBlocking { AppState.refreshNow(12000) })
        assertEquals(4, AppState.nodes.value.size)
        assertTrue(AppState.info.value!!.total > 0)
    }

    @Test fun devicesAreListedAndOneIsDisconnected() {
        val before = fetchDevices()
        // Only a device other than the current one is disconnected, and it must then be gone from
        // a fresh fetch.
        val other = before.devices.first { !it.isCurrent }
        // disconnectDevice returns null when it succeeds.
        assertNull(runBlocking { disconnectDevice(other) })
        assertFalse(fetchDevices().devices.any { it.id == other.id })
    }

    @Test fun checkoutWaitsUnpaidAndIsCancelled() {
        var opened = ""
        // The lambda is given the payment page address and records it.
        Services.startCheckout("GB150_1M", "Тариф 150 ГБ") { opened = it }
        waitUntil("payment page") { opened.isNotEmpty() }
        assertTrue(Services.pay.value is Services.Pay.Waiting)
        assertTrue(opened.startsWith("https://pay.example/"))
        assertTrue(AppState.prefs.pendingOrder.isNotEmpty())
        Services.cancelPayment()
        // cancelPayment gives no signal when it is done, so fixed sleeps give it time before the
        // checks.
        Thread.sleep(500)
        assertEquals(Services.Pay.Idle, Services.pay.value)
        assertEquals("", AppState.prefs.pendingOrder)
        // cancelled while the order is still being created
        Services.startCheckout("GB150_1M", "Тариф 150 ГБ") { opened = "" }
        Services.cancelPayment()
        Thread.sleep(1500)
        assertEquals(Services.Pay.Idle, Services.pay.value)
        assertEquals("", AppState.prefs.pendingOrder)
    }

    @Test fun updateIsCheckedDownloadedAndHandedToTheInstaller() {
        Services.checkUpdate(manual = true)
        // The manual check ends either with Available or in another state; the cast fails the test
        // for any outcome other than Available.
        waitUntil("manifest") { Services.update.value !is Services.Upd.Checking }
        val m = (Services.update.value as Services.Upd.Available).m
        Services.downloadUpdate(m)
        waitUntil("apk") { Services.update.value !is Services.Upd.Downloading }
        val file = (Services.update.value as Services.Upd.Ready).file
        val app = RuntimeEnvironment.getApplication()
        // Robolectric records the activity instead of starting it, so the intent can be checked
        // for ACTION_VIEW and the package-archive MIME type.
        ApkInstaller.install(app, file)
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        // the first mirror answers 404, the second serves the file; an encoded path stays as it is
        var n = 0
        // The lambda replaces the downloader: it wraps Updater.urlDownloader and spoils only the
        // first address it is given. A full-length file therefore shows that another attempt was
        // made and succeeded.
        val again = Updater.download(m.copy(url = "https://app.alpha-mirror.example/moonship/moonship-130.apk"), Services.mirrors, File(app.cacheDir, "again"), { u, out, p ->
            Updater.urlDownloader.get(if (n++ == 0) "$u-missing" else u, out, p)
        })
        assertEquals(m.size, again.length())
        assertEquals("https://vpn.beta-mirror.example/a%20b?c", Services.mirrors.rewrite("https://app.alpha-mirror.example/a%20b?c", "vpn.beta-mirror.example"))
    }

    @Test fun aManifestWithABadSignatureIsRefused() {
        val r = Services.api.raw("GET", Updater.PATH, emptyMap(), null)
        // Changing the version text inside the signed body leaves the timestamp and signature
        // headers as they were, so they no longer match the body.
        val body = r.text().replace("1.3.0", "6.6.6").toByteArray()
        val e = runCatching { Updater.verifyManifest(body, r.header("X-Moonship-Ts"), r.header("X-Moonship-Sig"), 0) }
        assertTrue(e.exceptionOrNull()!!.message!!.contains("не совпала"))
        // The untouched body with the same headers must pass. verifyManifest throws on failure, so
        // reaching the end of the test is the check.
        Updater.verifyManifest(r.body, r.header("X-Moonship-Ts"), r.header("X-Moonship-Sig"), 0)
    }
}
