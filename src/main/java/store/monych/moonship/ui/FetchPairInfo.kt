/*
 * Fetches pairing info for an id by delegating to PairApi.info unchanged.
 */
package store.monych.moonship.ui

import store.monych.moonship.data.PairApi
import store.monych.moonship.data.PairInfo

suspend fun fetchPairInfo(api: PairApi, id: String): PairInfo = api.info(id)
