/*
 * Wraps the moonxray core so no call throws: start and check return null or a short error string,
 * running returns false on failure, and stop ignores errors. runningKey holds the key of the last
 * successful start and is cleared by a failed start or by stop.
 */
package store.monych.moonship.vpn

import android.util.Log
import io.nekohasekai.moonxray.Moonxray

/**
 * Thin wrapper over the moonxray core (io.nekohasekai.moonxray.Moonxray).
 * Validates, runs and stops the xray instance inside this process.
 */
object XrayCore {

    private const val TAG = "XrayCore"

    /**
     * Computed on first access and falls back to "?" if the core throws.
     */
    val version: String by lazy {
        try {
            Moonxray.version()
        } catch (e: Throwable) {
            "?"
        }
    }

    /** Key of the started config; empty when not running. */
    @Volatile
    var runningKey = ""
        private set

    /** Start an instance. Null on success, otherwise a short error. */
    fun start(json: String, key: String): String? = try {
        Moonxray.start(json)
        runningKey = key
        null
    } catch (e: Throwable) {
        Log.e(TAG, "start failed", e)
        runningKey = ""
        // Uses the exception message, or the class name when the message is null.
        e.message ?: e.javaClass.simpleName
    }

    /** Validate a config. Null when valid, otherwise a short error. */
    fun check(json: String): String? = try {
        Moonxray.check(json)
        null
    } catch (e: Throwable) {
        e.message ?: e.javaClass.simpleName
    }

    fun running(): Boolean = try {
        Moonxray.isRunning()
    } catch (e: Throwable) {
        false
    }

    fun stop() {
        // Cleared before stopping, so the key reads empty even if stop throws.
        runningKey = ""
        try {
            Moonxray.stop()
        } catch (e: Throwable) {
            // failures are ignored
        }
    }
}
