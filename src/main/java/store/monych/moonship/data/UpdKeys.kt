package store.monych.moonship.data

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Открытые ключи Ed25519 (base64 X.509), которыми подписаны манифест обновления, список хостов и
 * подписка. Ключи сервиса в этот исходник не входят: ключ, которому верить, задаёт настройка
 * moonship.updKey (системное свойство); без неё набор пуст и подписанное не проходит проверку.
 */
object UpdKeys {
    val KEYS: Map<String, String> get() = System.getProperty("moonship.updKey")?.let { mapOf("" to it) } ?: emptyMap()

    /** true, если [sig] — верная подпись Ed25519 над [data] ключом [pub]. */
    fun verify(pub: String, data: ByteArray, sig: ByteArray): Boolean = runCatching {
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(pub)))
        Signature.getInstance("Ed25519").run { initVerify(key); update(data); verify(sig) }
    }.getOrDefault(false)
}
