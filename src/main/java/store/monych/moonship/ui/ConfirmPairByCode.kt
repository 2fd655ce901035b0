package store.monych.moonship.ui

import store.monych.moonship.data.PairApi
import store.monych.moonship.data.PairConfirmed

/** Подтверждает спаривание по коду. */
suspend fun confirmPairByCode(api: PairApi, code: String): PairConfirmed = api.confirmByCode(code)
