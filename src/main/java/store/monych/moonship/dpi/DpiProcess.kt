package store.monych.moonship.dpi

import android.content.Context
import android.util.Log
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

class DpiProcess private constructor(
    val port: Int,
    private val proc: Process,
) {
    /**
     * exitValue throws while the process is still running, so a throw means alive.
     */
    fun alive(): Boolean = runCatching { proc.exitValue(); false }.getOrDefault(true)

    fun stop() {
        runCatching { proc.destroy() }
        // Gives the process 800 ms to exit after destroy, then kills it forcibly.
        runCatching { if (!proc.waitForTimeout(800)) proc.destroyForcibly() }
    }

    companion object {
        fun start(ctx: Context, port: Int, strategy: String): DpiProcess? {
            val bin = File(ctx.applicationInfo.nativeLibraryDir, "libciadpi.so")
            val cmd = buildList {
                add(bin.path); add("-i"); add("127.0.0.1"); add("-p"); add(port.toString())
                // Whitespace-separated strategy tokens follow the fixed host and port arguments; a
                // blank strategy adds none.
                addAll(strategy.trim().split(Regex("\\s+")).filter { it.isNotEmpty() })
            }

            val proc = try {
                ProcessBuilder(cmd).redirectErrorStream(true).start()
            } catch (e: Throwable) {
                Log.e("ByeDpi", "start failed", e); return null
            }
            // Drain the process output so it never blocks on a full pipe
            Thread {
                runCatching {
                    proc.inputStream.bufferedReader().forEachLine { }
                }
            }.apply { isDaemon = true }.start()

            val dpi = DpiProcess(port, proc)
            // Up to 40 tries, each a 100 ms connect plus a 50 ms sleep, so about 6 s at most; it
            // returns null as soon as the process exits.
            for (i in 0 until 40) {
                if (!dpi.alive()) return null
                val up = runCatching {
                    Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 100) }
                    true
                }.getOrDefault(false)
                if (up) return dpi
                Thread.sleep(50)
            }
            dpi.stop(); return null
        }

        private fun Process.waitForTimeout(ms: Long): Boolean {
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                val done = runCatching { exitValue(); true }.getOrDefault(false)
                if (done) return true
                Thread.sleep(30)
            }
            return false
        }
    }
}
