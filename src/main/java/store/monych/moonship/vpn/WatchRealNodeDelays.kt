package store.monych.moonship.vpn

/** Задержки исходящих по последнему прогону. */
private fun ClashApi.watchRealNodeDelays(): Map<String, Int> = lastDelays()
