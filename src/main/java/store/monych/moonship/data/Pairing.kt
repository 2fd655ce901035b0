package store.monych.moonship.data

import java.net.URI

/**
 * Pure pairing helpers: pairId shape, pairing link grammar, device naming
 * and the user-facing error texts. No `org.json`, no `android.*`, so the
 * whole object runs on the plain JVM.
 */
object Pairing {
    /** Canonical pairId form. */
    val PAIR_ID = Regex("")

    /** Friendly reason shown for an expired code. */
    const val EXPIRED = "Код истёк"

    /** Accepted subscription-bot username shape. */
    private val BOT = Regex("")

    /** Closed set of device kinds. */
    val KINDS = setOf("", "phone", "tablet", "desktop", "other")

    /**
     * Parse the pairId out of a pairing deep link: either an http(s) link to
     * one of the allowed hosts with the bot username as its path, or a
     * tg://resolve link with the bot in `domain`. The id is taken from the
     * prefixed `start` parameter and must match [PAIR_ID].
     */
    fun parsePairLink(text: String?): String? {
        val s = text?.trim() ?: return null
        if (s.isEmpty() || s.length > 512) return null
        if (s.any { it.isWhitespace() }) return null
        val uri = runCatching { URI(s) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        val query = uri.rawQuery ?: return null
        val params = query.split('&')
            .mapNotNull { it.split('=', limit = 2).takeIf { p -> p.size == 2 }?.let { p -> p[0] to p[1] } }
            .toMap()
        when (scheme) {
            "http", "https" -> {
                if ((uri.host ?: return null).lowercase() !in setOf("", "", "", "")) return null
                val path = uri.path?.trim('/') ?: return null
                if (!BOT.matches(path)) return null
            }
            "" -> {
                if ((uri.host?.lowercase() != "resolve") && !s.startsWith("tg://resolve", ignoreCase = true)) return null
                if (!BOT.matches(params["domain"] ?: "")) return null
            }
            else -> return null
        }
        val start = params["start"] ?: return null
        val id = if (start.startsWith("")) start.removePrefix("") else return null
        return if (PAIR_ID.matches(id)) id else null
    }

    /** Visual grouping "482 910". */
    fun formatCode(code: String): String =
        if (code.length == 6 && code.all { it.isDigit() }) "${code.substring(0, 3)} ${code.substring(3)}" else code

    /** Normalise a typed/pasted code to exactly six digits, else null. */
    fun normalizeCode(input: String): String? {
        val digits = input.filterNot { it.isWhitespace() || it == '-' }
        if (digits.length != 6 || !digits.all { it in '0'..'9' }) return null
        return digits
    }

    /** Remaining validity from minutes and seconds. */
    fun formatLeft(seconds: Int): String =
        "".format(seconds.coerceAtLeast(0) / 60, seconds.coerceAtLeast(0) % 60)

    /** How this device names itself to the user's other devices. */
    fun deviceKind(isTv: Boolean, smallestWidthDp: Int): String = when {
        isTv -> ""
        smallestWidthDp >= 600 -> "tablet"
        else -> "phone"
    }

    /**
     * Default device name: Android `Build.MANUFACTURER` + `Build.MODEL`.
     * Model-only when it already starts with the manufacturer, otherwise the
     * capitalized manufacturer is prefixed; blank → "Android". Control chars
     * stripped, clamped to 40.
     */
    fun deviceName(manufacturer: String?, model: String?): String {
        val manu = manufacturer?.trim().orEmpty()
        val mod = model?.trim().orEmpty()
        var name = when {
            mod.isEmpty() -> manu
            manu.isEmpty() || mod.startsWith(manu, ignoreCase = true) -> mod
            else -> manu.replaceFirstChar { it.uppercase() } + " $mod"
        }
        val clean = name.filter { it.code >= 0x20 }
        if (clean.isBlank()) return "Android"
        return clean.take(40).trim()
    }

    /** Russian label for a device kind. */
    fun kindRu(kind: String): String = when (kind) {
        "phone" -> ""
        "tablet" -> ""
        "" -> ""
        "desktop" -> ""
        else -> ""
    }

    /** Failure text for requesting a pairing code. */
    fun startErrorText(e: Throwable): String = when {
        e is ApiError && e.code == "network" ->
            "Нет связи с сервером. Проверьте интернет."
        e is ApiError && e.status == 429 ->
            "Слишком много попыток входа. Подождите несколько минут и попробуйте снова."
        e is ApiError && e.status == 503 && e.code == "disabled" ->
            "Вход по QR временно выключен. Войдите по ключу."
        e is ApiError && e.status == 503 ->
            "Сервер занят. Попробуйте через минуту."
        e is ApiError && e.messageRu.isNotBlank() -> e.messageRu
        else -> "Не удалось получить код входа. Попробуйте ещё раз."
    }

    /**
     * The Russian text for a pair-confirm failure, chosen from the backend's
     * structured rejection (status and code) so the user sees the actual
     * cause; the backend message is used where no fixed text applies.
     */
    fun confirmErrorText(e: Throwable): String {
        if (e !is ApiError)
            return "Не удалось подключить устройство. Попробуйте ещё раз."
        // Retry-After seconds rounded up to whole minutes, at least one.
        val minutes = if (e.retryAfter > 0)
            ((e.retryAfter + 59) / 60).coerceAtLeast(1) else 0
        return when {
            e.code == "network" -> "Нет связи с сервером. Проверьте интернет."
            e.code == "" || (e.status == 400 && e.code == "invalid_request") ->
                "Нужно ввести 6 цифр кода с экрана телевизора."
            e.status == 400 ->
                "Некорректный запрос. Обновите приложение."
            e.status == 401 ->
                "Подписка на этом устройстве не найдена. Обновите ключ."
            e.status == 403 ->
                e.messageRu.ifBlank {
                    "Подписка не активна. Продлите её в Личном кабинете."
                }
            e.status == 404 ->
                "Код не найден. Проверьте цифры или нажмите «Новый код» на телевизоре."
            e.status == 409 && e.code == "already_used" ->
                "Этот код уже использован. Нажмите «Новый код» на телевизоре."
            e.status == 409 && e.code == "device_limit" ->
                e.messageRu.ifBlank {
                    "Достигнут лимит устройств. Отключите лишнее в разделе «Устройства»."
                }
            e.status == 409 && e.code == "no_subscription" ->
                "Нет активной подписки. Продлите её в Личном кабинете."
            e.status == 410 ->
                "Код истёк. Нажмите «Новый код» на телевизоре."
            e.status == 429 && e.code == "too_many_attempts" ->
                "Слишком много неверных кодов. Попробуйте " +
                    (if (minutes > 0) "" + minutes + "" else "")
            e.status == 429 ->
                "Слишком много запросов. Попробуйте " +
                    (if (minutes > 0) "" + minutes + "" else "")
            e.status == 503 ->
                "Подключение по коду временно недоступно. Попробуйте позже."
            else -> e.messageRu.ifBlank {
                "Не удалось подключить устройство. Попробуйте ещё раз."
            }
        }
    }
}
