/*
 * Keeps the app's settings in the private SharedPreferences file "moonship". Most values are typed
 * properties that read with a fixed default and write asynchronously with apply. Three secrets
 * (subscription URL, config cache and pending order) go through readSecret and writeSecret. These
 * store the injected SecretCipher's output under the key plus "_enc" and fall back to the plain
 * key when encryption fails. logout drops the subscription-related keys in one edit.
 */
package store.monych.moonship.data

import android.content.Context
import android.util.Log

class Prefs(ctx: Context, private val cipher: SecretCipher = KeystoreCipher) {
    private val p = ctx.getSharedPreferences("moonship", Context.MODE_PRIVATE)

    // Секреты (URL подписки, кэш конфига) хранятся зашифрованными через SecretCipher.
    // Шифруем только при удачном encrypt, иначе — как раньше, обычным prefs.
    // Зашифрованное кладём под `<ключ>_enc` и стираем открытый `<ключ>`.
    private fun readSecret(k: String): String {
        // The encrypted key wins whenever it decrypts. A failed decrypt is only logged, leaves the
        // _enc entry in place and falls through to the plain key.
        val enc = p.getString(k + "_enc", null)
        if (enc != null) {
            try { return cipher.decrypt(enc) } catch (e: Throwable) {
                Log.w("Prefs", "cannot decrypt $k")
            }
        }
        // With no value under either key, the secret reads as an empty string.
        val plain = p.getString(k, null) ?: return ""
        // If encryption succeeds, this moves the value to k_enc and deletes k; if it fails, the
        // plain value is written back unchanged. A stored empty plain string is instead removed
        // together with k_enc.
        writeSecret(k, plain)                 // однократная миграция старого открытого значения
        return plain
    }
    private fun writeSecret(k: String, v: String) {
        // An empty value deletes both forms synchronously, so assigning "" to a secret property
        // clears it.
        if (v.isEmpty()) { p.edit().remove(k).remove(k + "_enc").commit(); return }
        // runCatching turns any exception from encrypt into null, which selects the plain fallback
        // below.
        val enc = runCatching { cipher.encrypt(v) }.getOrNull()
        if (enc != null) {
            // One synchronous commit writes the ciphertext and drops the plain key together, so
            // the plain copy is gone once this returns.
            p.edit().putString(k + "_enc", enc).remove(k).commit()   // без открытого следа
        } else {
            p.edit().putString(k, v).apply()  // фолбэк, если шифрование недоступно
        }
    }
    // true, если URL подписки хранится только в зашифрованном виде.
    fun subUrlEncrypted(): Boolean = p.contains("sub_url_enc") && !p.contains("sub_url")

    /**
     * Even reading this property may write to prefs, because readSecret migrates a plain value on
     * first read.
     */
    var subUrl: String
        get() = readSecret("sub_url"); set(v) = writeSecret("sub_url", v)
    var subCache: String
        get() = readSecret("sub_cache"); set(v) = writeSecret("sub_cache", v)
    var subSigTs: Long
        get() = p.getLong("sub_sig_ts", 0L); set(v) = p.edit().putLong("sub_sig_ts", v).apply()
    // Split-tunneling: mode 0 = все через VPN (кроме bypass), 1 = только выбранные через VPN.
    var splitMode: Int
        get() = p.getInt("split_mode", 0); set(v) = p.edit().putInt("split_mode", v).apply()
    /**
     * Assign a fresh set rather than mutating the returned one, since SharedPreferences does not
     * persist in-place changes to it.
     */
    var onlyApps: Set<String>
        get() = p.getStringSet("only_apps", emptySet()) ?: emptySet()
        set(v) = p.edit().putStringSet("only_apps", v).apply()
    var subFetchedAt: Long
        get() = p.getLong("sub_fetched_at", 0L); set(v) = p.edit().putLong("sub_fetched_at", v).apply()
    var subUpdateHours: Int
        get() = p.getInt("sub_update_hours", 1); set(v) = p.edit().putInt("sub_update_hours", v).apply()
    var subFormat: String
        get() = p.getString("sub_format", "") ?: ""; set(v) = p.edit().putString("sub_format", v).apply()
    var autoLastGood: String
        get() = p.getString("auto_last_good", "") ?: ""; set(v) = p.edit().putString("auto_last_good", v).apply()
    var subInfo: String
        get() = p.getString("sub_info", "") ?: ""; set(v) = p.edit().putString("sub_info", v).apply()
    /**
     * Defaults to "auto"; logout removes the key, so afterwards it reads "auto" again.
     */
    var selected: String
        get() = p.getString("selected", "auto") ?: "auto"; set(v) = p.edit().putString("selected", v).apply()
    var protocol: String
        get() = p.getString("protocol", "auto") ?: "auto"; set(v) = p.edit().putString("protocol", v).apply()
    var autoRefresh: Boolean
        get() = p.getBoolean("auto_refresh", true); set(v) = p.edit().putBoolean("auto_refresh", v).apply()
    var excluded: Set<String>
        get() = p.getStringSet("excluded", emptySet()) ?: emptySet()
        set(v) = p.edit().putStringSet("excluded", v).apply()
    var userName: String
        get() = p.getString("user_name", "") ?: ""; set(v) = p.edit().putString("user_name", v).apply()
    var mode: Int
        get() = p.getInt("mode", 0); set(v) = p.edit().putInt("mode", v).apply()
    var whitelist: Boolean
        get() = p.getBoolean("whitelist", true); set(v) = p.edit().putBoolean("whitelist", v).apply()
    var theme: String
        get() = p.getString("theme", "cosmos") ?: "cosmos"; set(v) = p.edit().putString("theme", v).apply()
    var updSigTs: Long
        get() = p.getLong("upd_sig_ts", 0L); set(v) = p.edit().putLong("upd_sig_ts", v).apply()

    // Сид для HWID устройства (хранится открыто).
    var hwidSeed: String
        get() = p.getString("hwid_seed", "") ?: ""; set(v) = p.edit().putString("hwid_seed", v).apply()
    // Незавершённый заказ, хранится как секрет.
    var pendingOrder: String
        get() = readSecret("pending_order"); set(v) = writeSecret("pending_order", v)

    // Выход из аккаунта: стереть подписку, кэш конфига и выбор сервера.
    fun logout() {
        // Removes the plain and _enc forms of both subscription secrets plus fetch metadata in one
        // asynchronous edit. Split mode, app lists, theme, user name, pending order and the hwid
        // seed survive.
        p.edit()
            .remove("sub_url").remove("sub_cache")
            .remove("sub_url_enc")                 // зашифрованный след — убрать вместе с открытым
            .remove("sub_cache_enc")
            .remove("sub_sig_ts").remove("sub_fetched_at").remove("sub_info")
            .remove("selected").remove("sub_format").remove("auto_last_good")
            .apply()
    }
}
