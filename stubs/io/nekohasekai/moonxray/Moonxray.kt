/*
 * Stand-in for the moonxray core (Xray-core built for Android with gomobile), whose generated
 * binding and native library no registry serves; it replaces both. It moves no traffic: it
 * validates that a config is a JSON object with outbounds and tracks whether one is running.
 */
package io.nekohasekai.moonxray

import org.json.JSONObject

object Moonxray {
    @Volatile private var running = false

    @JvmStatic fun version(): String = "stand-in"

    @JvmStatic fun check(json: String) {
        require(JSONObject(json).optJSONArray("outbounds")?.length() ?: 0 > 0) { "no outbounds" }
    }

    @JvmStatic fun start(json: String) {
        check(json)
        running = true
    }

    @JvmStatic fun stop() { running = false }

    @JvmStatic fun isRunning(): Boolean = running
}
