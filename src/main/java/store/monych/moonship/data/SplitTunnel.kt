/*
 * Turns split-tunnel settings into a Plan of package lists. Mode 1 yields an allow-list, and every
 * other mode value yields a deny-list. Both lists are sorted, so the output is stable for equal
 * input.
 */
package store.monych.moonship.data

/**
 * Чистый расчёт, какие приложения пускать в VPN, а какие исключить, — без Android-типов.
 * Если в режиме «только через VPN» ничего не выбрано, VPN работает для всех (кроме своего пакета)
 * и возвращается предупреждение.
 */
object SplitTunnel {

    /** Приложения, которые при включённом whitelist всегда идут мимо VPN. */
    val WHITELIST_BYPASS_PACKAGES: List<String> = listOf(
        "ru.oneme.app",
        "ru.rostel",
        "ru.gosuslugi.auto",
        "ru.gosuslugi.goskey",
        "ru.sberbankmobile",
        "com.idamob.tinkoff.android",
        "ru.alfabank.mobile.android",
        "ru.vtb24.mobilebanking.android",
        "ru.gazprombank.android.mobilebank.app",
        "ru.raiffeisennews",
        "ru.sovcomcard.halva.v1",
        "logo.com.mbanking",
        "ru.ozon.fintech.finance",
        "com.yandex.bank"
    )

    /** allowed — только они через VPN, disallowed — мимо VPN, warning — предупреждение пользователю. */
    data class Plan(val allowed: List<String>, val disallowed: List<String>, val warning: String?)

    /**
     * @param mode 0 = все через VPN (кроме исключённых), 1 = только выбранные
     * @param bypass исключаемые из VPN в режиме 0
     * @param only выбранные для режима 1
     * @param ownPkg наш пакет — в VPN не попадает
     * @param whitelist добавить [WHITELIST_BYPASS_PACKAGES] к исключениям в режиме 0
     */
    fun plan(mode: Int, bypass: Set<String>, only: Set<String>, ownPkg: String, whitelist: Boolean = false): Plan =
        if (mode == 1) {
            // Removing ownPkg first means a selection holding only our own package counts as
            // empty. For example, only={own} gives allowed=[] and therefore the warning plan.
            val allowed = (only - ownPkg).sorted()
            // The fallback plan allows nothing explicitly and disallows only ownPkg, which keeps
            // our own app outside the VPN.
            if (allowed.isEmpty()) Plan(
                emptyList(), listOf(ownPkg),
                "В режиме «Только с VPN» не выбрано ни одного приложения — пока VPN работает для всех"
            ) else Plan(allowed, emptyList(), null)
        } else {
            // Исключаем bypass, встроенный список (если whitelist) и свой пакет.
            val builtInBypass = if (whitelist) WHITELIST_BYPASS_PACKAGES else emptyList()
            // Set plus yields a Set, so duplicates across bypass, the built-in list and ownPkg
            // collapse before sorting. For example, bypass={"b","a"}, whitelist=false and own "z"
            // give ["a","b","z"].
            Plan(emptyList(), (bypass + builtInBypass + ownPkg).sorted(), null)
        }
}
