package store.monych.moonship.data

import java.security.MessageDigest

/** Идентификатор устройства для API: первые 32 hex-цифры SHA-256 от seed. */
object Hwid {
    fun fromSeed(seed: String): String =
        MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(32)
}
