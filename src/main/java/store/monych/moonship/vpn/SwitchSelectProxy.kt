package store.monych.moonship.vpn

/** Переключаем группу `proxy` через Clash API. */
private fun ClashApi.switchSelectProxy(to: String): Boolean = select("proxy", to)
