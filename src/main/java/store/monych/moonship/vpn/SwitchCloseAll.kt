package store.monych.moonship.vpn

/** Сброс всех соединений через Clash API. */
private fun ClashApi.switchCloseAll(): Boolean = closeAll()
