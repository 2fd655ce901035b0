package store.monych.moonship.vpn

/** Текущий активный узел группы `proxy`. */
private fun ClashApi.watchRealNodeNow(): String = now("proxy")
