/*
 * Starts the app as Android would (MoonApp, then MainActivity) under Robolectric, with the backend
 * stand-in of stubs/ running, and prints the texts of the first screen. Not a test: run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package store.monych.moonship

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        println("stand-in key: ${StandIn.key}")
        val activity = launch()
        repeat(20) { idle(); Thread.sleep(50) }
        println("== ${activity.title} ==")
        texts().forEach(::println)
    }
}
