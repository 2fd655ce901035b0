package store.monych.moonship.vpn

/** Снимок статистики Clash API. */
private fun ClashApi.watchRealNodeDown(): ClashApi.Stats = stats()
