/*
 * Implements AutoNodeManager.Store by keeping the last good auto node string in
 * AppState.prefs.autoLastGood.
 */
package store.monych.moonship.vpn

import store.monych.moonship.data.AppState

class AutoNodeStore internal constructor() : AutoNodeManager.Store {
    override fun getLastGood(): String = AppState.prefs.autoLastGood
    override fun setLastGood(v: String) {
        AppState.prefs.autoLastGood = v
    }
}
