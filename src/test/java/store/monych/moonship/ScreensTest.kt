package store.monych.moonship

import android.content.ClipboardManager
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import store.monych.moonship.data.AppState
import store.monych.moonship.ui.Themes

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ScreensTest {
    private lateinit var activity: MainActivity

    @Before fun start() {
        assertNull(runBlocking { AppState.importKey(StandIn.key) })
        activity = launch()
        // Every test begins only once the home screen shows the Germany node, so no click runs
        // against an empty list.
        waitUntil("home") { shows("Германия") }
    }

    @Test fun accountShowsDevicesCopiesTheKeyAndShowsItAsQr() {
        click("Кабинет")
        click("Устройства")
        waitUntil("devices") { shows("Pixel 7") }
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil("account") { shows("Продлить / Оплатить") }
        click("Скопировать")
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts the subscription key itself on the clipboard, exactly as it was imported.
        assertEquals(StandIn.key, cm.primaryClip!!.getItemAt(0).text)
        click("Показать QR")
        waitUntil("qr dialog") { shows("QR-код ключа") }
        click("Закрыть")
        waitUntil("closed") { !shows("QR-код ключа") }
    }

    @Test fun settingsKeepTheThemeAndProtocolAndCopyTheReport() {
        click("Настройки")
        click("Светлая")
        // Picking the light theme must change the theme in use and the saved preference alike.
        assertEquals("light", Themes.current.key)
        assertEquals("light", AppState.prefs.theme)
        click("Протокол")
        click("Hysteria2")
        assertEquals("hy2", AppState.prefs.protocol)
        // texts() holds whole node texts, so this needs a node whose text is exactly "Hysteria2";
        // shows would also match a longer text.
        waitUntil("protocol row") { "Hysteria2" in texts() }
        click("Скопировать логи")
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(cm.primaryClip!!.getItemAt(0).text.startsWith("Moonship — отчёт для поддержки"))
    }

    @Test fun logoutAsksThenReturnsToWelcome() {
        click("Настройки")
        click("Выйти")
        // Both clicks target "Выйти": the first hits the settings row. The second hits the button
        // of the confirm dialog, because click takes the last matching node and dialogs come last.
        waitUntil("confirm") { shows("Отмена") }
        click("Выйти")
        waitUntil("welcome") { shows("Вставить ключ из буфера") }
        assertFalse(AppState.hasKey.value)
        // After logout the saved subscription URL is emptied and hasKey is false.
        assertEquals("", AppState.prefs.subUrl)
    }

    @Test fun selectingANodeKeepsIt() {
        click("Германия")
        waitUntil("nodes") { shows("Германия 2") }
        // shows and click match by substring, so the short label finds the row, while the state
        // keeps the full tag with its flag.
        click("Германия 2")
        assertEquals("🇩🇪 Германия 2", AppState.selected.value)
        assertEquals("🇩🇪 Германия 2", AppState.prefs.selected)
    }

    @Test fun aTvIsConfirmedByItsCodeFromTheAccount() {
        // The pairing is started straight against the backend as the TV would, so the code typed
        // below is one the backend has issued.
        val start = store.monych.moonship.data.Services.api.json("POST", "/api/v1/app/tv/pair/start",
            org.json.JSONObject().put("device_name", "Гостиная").put("device_kind", "other")).second
        click("Кабинет")
        click("Телевизор или другой телефон")
        type(start.getString("code"))
        click("Подключить")
        waitUntil("confirmed") { shows("«Гостиная» подключено") }
    }
}
