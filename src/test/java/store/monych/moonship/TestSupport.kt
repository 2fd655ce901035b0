/*
 * Test helpers: the backend stand-in of stubs/ started once per JVM and pointed at through the JVM
 * settings it names, and a small driver for the Compose windows of the app under Robolectric.
 */
package store.monych.moonship

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

object StandIn {
    /** The subscription key that the stand-in issued at its start. */
    val key: String by lazy {
        System.getProperty("moonship.standin.key") ?: run {
            val p = ProcessBuilder("python3", "stubs/backend.py", "target/standin").redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            val out = p.inputStream.bufferedReader()
            val kv = List(3) { out.readLine().split(" ", limit = 2) }.associate { it[0] to it[1] }
            System.setProperty("https.proxyHost", "localhost")
            System.setProperty("https.proxyPort", kv.getValue("port"))
            System.setProperty("javax.net.ssl.trustStore", "target/standin/trust.p12")
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("moonship.updKey", kv.getValue("pub"))
            System.setProperty("moonship.standin.key", kv.getValue("key"))
            kv.getValue("key")
        }
    }
}

private var shown: ActivityController<MainActivity>? = null

/** Starts MainActivity as Android would, first closing the one an earlier test left open. */
fun launch(): MainActivity {
    runCatching { shown?.pause()?.stop()?.destroy() }
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { shown = it }.get()
}

/** Hands state changes to Compose and runs the main looper a frame on. */
fun idle() {
    Snapshot.sendApplyNotifications()
    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
}

/** Runs the main looper until cond holds, or fails after timeoutMs. */
fun waitUntil(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what; screen: ${texts()}")
        Thread.sleep(30)
    }
}

/** The semantics nodes of every window the app shows, dialogs included. */
fun nodes(): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    fun find(v: View) {
        if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
        else if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
    }
    val g = WindowManagerGlobal.getInstance()
    g.viewRootNames.forEach { find(g.getRootView(it)) }
    return out
}

private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }.orEmpty()

fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

fun shows(text: String) = nodes().any { text in it.text() }

/** Clicks the nearest clickable node that holds text, the last one shown (dialogs come last). */
fun click(text: String) {
    waitUntil("\"$text\"") { shows(text) }
    var n: SemanticsNode? = nodes().last { text in it.text() }
    while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
    n!!.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Types into the first text field shown. */
fun type(text: String) {
    waitUntil("a text field") { nodes().any { it.config.getOrNull(SemanticsActions.SetText) != null } }
    nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    idle()
}
