/*
 * Confirms a pairing by id through PairApi and returns its result unchanged.
 */
package store.monych.moonship.ui

import store.monych.moonship.data.PairApi
import store.monych.moonship.data.PairConfirmed

suspend fun confirmPairById(api: PairApi, id: String): PairConfirmed = api.confirmById(id)
