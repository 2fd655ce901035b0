package store.monych.moonship.vpn

/** Проба доступности через туннель; при ошибке — false. */
fun MoonVpnService.probeYoutube(host: String, path: String): Boolean =
    runCatching { probeFetch(host, path, 6_000) }.getOrDefault(false)
