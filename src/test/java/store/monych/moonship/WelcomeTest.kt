package store.monych.moonship

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import store.monych.moonship.data.AppState

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class WelcomeTest {
    @Before fun standIn() { StandIn.key }

    @Test fun firstStartShowsWelcomeAndAKeyOpensTheServerList() {
        launch()
        waitUntil("welcome") { shows("Вставить ключ из буфера") }
        click("Ввести вручную")
        type("мой ключ")
        click("Добавить")
        waitUntil("error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Это не похоже на ключ"))
        // After the rejected key the field is still shown, so the real key can be typed into it.
        assertTrue(shows("Ключ подписки"))
        type(StandIn.key)
        click("Добавить")
        waitUntil("server list") { shows("Германия") }
        assertEquals(4, AppState.nodes.value.size)
        assertTrue(shows("Нидерланды") && shows("Главная"))
    }

    @Test fun signInByTvCodeShowsHowThePairingEnded() {
        launch()
        click("Показать QR-код · удобно для ТВ")
        // The wait ends as soon as the placeholder text is gone, whatever the outcome was; the
        // line below then checks which message is shown.
        waitUntil("pairing outcome") { !shows("Секунду…") }
        assertTrue(shows("Не удалось получить код входа. Попробуйте ещё раз."))
    }
}
