package store.monych.moonship.vpn

/** Проба доступности через туннель; при ошибке — false. */
fun MoonVpnService.probeYoutube(h: String, p: String): Boolean =
    runCatching { probeFetch(h, p, 6_000) }.getOrDefault(false)
