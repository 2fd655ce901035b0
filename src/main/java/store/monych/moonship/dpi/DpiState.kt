/*
 * Process-wide mutable flows holding the DPI phase and the checked, total and active counters.
 */
package store.monych.moonship.dpi

import kotlinx.coroutines.flow.MutableStateFlow

object DpiState {
    val phase = MutableStateFlow(DpiPhase.IDLE)
    val checked = MutableStateFlow(0)
    val total = MutableStateFlow(0)
    val active = MutableStateFlow(-1)
}
