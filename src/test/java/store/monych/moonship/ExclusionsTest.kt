/*
 * Checks the screen for excluding apps from the VPN. A launcher app is registered with
 * Robolectric's package manager and picked in the list. It must then land in the saved excluded
 * set and in the count on the settings row, and switching the mode must store the chosen split
 * mode. A lazy list composes its rows only during layout, and nothing lays the window out on its
 * own here, so the waits run layout before searching the texts.
 */
package store.monych.moonship

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import store.monych.moonship.data.AppState

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ExclusionsTest {
    /** A layout pass of the shown window, so the lazy list composes its rows. */
    private fun layout(root: View) {
        // Depth-first search for the first view that implements ViewRootForTest, the Compose host;
        // it gives null when there is none, and the !! below then fails the test.
        fun find(v: View): View? = if (v is androidx.compose.ui.platform.ViewRootForTest) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val v = find(root)!!
        // forceLayout marks the view dirty, so measure and layout run again even though the size
        // is unchanged. Measuring EXACTLY at the current width and height keeps the window size.
        v.forceLayout()
        v.measure(View.MeasureSpec.makeMeasureSpec(v.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(v.height, View.MeasureSpec.EXACTLY))
        v.layout(v.left, v.top, v.right, v.bottom)
    }

    @Test fun anInstalledAppIsExcludedAndTheModeSaved() {
        assertNull(runBlocking { AppState.importKey(StandIn.key) })
        val activity = launch()
        val app = ComponentName("ru.bank.app", "ru.bank.app.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(app)
        // The MAIN/LAUNCHER filter is what lets a query for launcher activities match this
        // activity; adding the activity alone matches no such query.
        shadowOf(activity.packageManager).addIntentFilterForActivity(app,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        click("Настройки")
        click("Исключения")
        waitUntil("apps") { layout(activity.window.decorView); shows("ru.bank.app") }
        click("ru.bank.app")
        assertEquals(setOf("ru.bank.app"), AppState.prefs.excluded)
        activity.onBackPressedDispatcher.onBackPressed()
        // Going back to settings must show the count of excluded apps, which is now one.
        waitUntil("settings row") { shows("Приложений мимо VPN: 1") }
        click("Исключения")
        // The mode choices are in the same lazy list, so layout must run again before they can be
        // found.
        waitUntil("modes") { layout(activity.window.decorView); shows("Только выбранные") }
        click("Только выбранные")
        assertEquals(1, AppState.prefs.splitMode)
    }
}
