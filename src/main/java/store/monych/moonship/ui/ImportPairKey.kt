/*
 * Passes a key to AppState.importKey and returns its string result.
 */
package store.monych.moonship.ui

import store.monych.moonship.data.AppState

suspend fun importPairKey(key: String): String? = AppState.importKey(key)
