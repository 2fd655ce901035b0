package store.monych.moonship.data

import org.json.JSONArray
import org.json.JSONObject

/** Canonical JSON for signatures: keys sorted, no white space, strings quoted as JSON does. */
object CanonJson {
    fun encode(v: Any?): String = when (v) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> v.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + encode(v.opt(it)) }
        is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { encode(v.opt(it)) }
        is String -> JSONObject.quote(v)
        else -> v.toString()
    }
}
