package store.monych.moonship.ui

import store.monych.moonship.data.PairApi
import store.monych.moonship.data.PairConfirmed

/** Подтверждает спаривание по коду. */
suspend fun confirmByCodeInIo(api: PairApi, code: String): PairConfirmed = api.confirmByCode(code)
