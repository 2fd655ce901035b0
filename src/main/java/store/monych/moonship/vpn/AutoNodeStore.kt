/*
 * Implements AutoNodeManager.Store by keeping the last good auto node string in
 * AppState.prefs.autoLastGood.
 */
package store.monych.moonship.vpn

import store.monych.moonship.data.AppState

class AutoNodeStore internal constructor() : AutoNodeManager.Store {
    override var lastGood: String
        get() = AppState.prefs.autoLastGood
        set(v) {
            AppState.prefs.autoLastGood = v
        }
}
