package store.monych.moonship.data

import java.util.Base64

/**
 * Подпись ответа сервера: заголовки времени (Unix-секунды) и подписи Ed25519 над "<ts>\n<тело>".
 * Время не старше lastTs (anti-rollback), не старше maxAge и не больше чем на 5 минут впереди.
 */
object SubSig {
    sealed class Result {
        data class Ok(val ts: Long) : Result()
        data class Bad(val reason: String) : Result()
        object Unsigned : Result()
    }

    fun verify(
        body: ByteArray,
        ts: String?,
        sig: String?,
        lastTs: Long,
        now: Long,
        keys: Map<String, String>,
        maxAge: Long,
    ): Result {
        if (ts.isNullOrBlank() || sig.isNullOrBlank()) return Result.Unsigned
        val t = ts.trim().toLongOrNull() ?: return Result.Bad("время подписи не число")
        val raw = runCatching { Base64.getDecoder().decode(sig.trim()) }.getOrNull()
            ?: return Result.Bad("подпись повреждена")
        val pub = keys[""] ?: return Result.Bad("нет ключа")
        if (!UpdKeys.verify(pub, "$t\n".toByteArray(Charsets.UTF_8) + body, raw)) return Result.Bad("подпись не совпала")
        if (t < lastTs) return Result.Bad("подпись старее принятой")
        if (now - t > maxAge) return Result.Bad("подпись просрочена")
        if (t - now > 300) return Result.Bad("время подписи в будущем")
        return Result.Ok(t)
    }
}
