package store.monych.moonship

import android.content.Intent
import java.io.File
import java.net.Socket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import store.monych.moonship.data.AppState
import store.monych.moonship.dpi.ByeDpi
import store.monych.moonship.dpi.DpiPhase
import store.monych.moonship.dpi.DpiState
import store.monych.moonship.vpn.MoonVpnService
import store.monych.moonship.vpn.VpnState
import store.monych.moonship.vpn.VpnStatus

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class DpiTest {
    @Test fun aStrategyPickedInTheDialogRunsTheBypassModule() {
        assertNull(runBlocking { AppState.importKey(StandIn.key) })
        val activity = launch()
        // The bypass module is stubs/byedpi.py under the name the app runs.
        val lib = Files.createTempDirectory("lib").toFile()
        // nativeLibraryDir is pointed at a temporary folder that holds only this link, so the
        // library the app looks up there is the script.
        Files.createSymbolicLink(File(lib, "libciadpi.so").toPath(), File("stubs/byedpi.py").absoluteFile.toPath())
        activity.applicationInfo.nativeLibraryDir = lib.path
        waitUntil("home") { shows("Обход YouTube") }
        click("Обход YouTube")
        assertEquals(1, AppState.mode.value)
        click("Настройки")
        click("Выбрать вариант вручную")
        waitUntil("strategies") { shows("-d1+s -At") }
        click("-d1+s -At")
        // The picked strategy is stored per network: saved reads it back under the key of the
        // network the activity is on now.
        assertEquals("-d1+s -At", ByeDpi.saved(activity, ByeDpi.networkKey(activity)))
        VpnState.start(activity)
        val i: Intent = shadowOf(activity.application).nextStartedService
        // Flags 0 and startId 1; the stop intent below is delivered with startId 2.
        Robolectric.buildService(MoonVpnService::class.java, i).create().startCommand(0, 1)
        // The wait also ends on an error, so a failed start fails the asserts below rather than
        // timing out.
        waitUntil("connected") { VpnState.status.value == VpnStatus.CONNECTED || VpnState.error.value != null }
        assertEquals(DpiPhase.RUNNING, DpiState.phase.value)
        assertEquals(2, DpiState.active.value)
        // Socket's constructor throws if nothing listens on MAIN_PORT, so getting a connected
        // socket proves the module is listening.
        assertTrue(Socket("127.0.0.1", ByeDpi.MAIN_PORT).use { it.isConnected })
        VpnState.stop(activity)
        // A second controller is built for the stop intent, because nothing keeps the first one.
        Robolectric.buildService(MoonVpnService::class.java, shadowOf(activity.application).nextStartedService).create().startCommand(0, 2)
        waitUntil("stopped") { VpnState.status.value == VpnStatus.STOPPED }
    }
}
