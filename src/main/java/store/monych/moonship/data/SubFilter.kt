/*
 * Validates full subscription links with one anchored regex built from HOSTS, and checks bare host
 * names against the same set.
 */
package store.monych.moonship.data

import java.util.Locale

/**
 * Строгая проверка ссылки подписки: только https на один из [HOSTS] с токеном в пути
 * (`/incy-sub/<token>`). Всё остальное отсекается.
 */
object SubFilter {
    val HOSTS = setOf("subs-primary.example", "subs-proxy.example")

    /**
     * Dots in host names are escaped. The token needs at least six letters, digits, underscores or
     * hyphens, followed by an optional slash and a restricted query.
     */
    private val OK = Regex(
        "^https://(?:${HOSTS.joinToString("|").replace(".", "\\.")})/incy-sub/[A-Za-z0-9_\\-]{6,}/?(\\?[A-Za-z0-9_\\-=&.]*)?$"
    )

    /** true, если url — ссылка подписки Moonship. */
    fun isOurs(url: String): Boolean = OK.matches(url.trim())

    /** true, если [host] — один из [HOSTS] (без учёта регистра). */
    fun isOurHost(host: String?): Boolean = host?.lowercase(Locale.ROOT) in HOSTS

    /**
     * This is the user-facing message for a rejected link.
     */
    const val WRONG = "Это не ссылка Moonship. Нужна ссылка вида https://subs-proxy.example/incy-sub/… — её можно скопировать в боте или в личном кабинете."
}
