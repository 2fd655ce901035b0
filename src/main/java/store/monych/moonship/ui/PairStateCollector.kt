/*
 * Adapts a MutableState into a FlowCollector, so that each emitted PairState replaces the stored
 * value.
 */
package store.monych.moonship.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import store.monych.moonship.data.PairState

class PairStateCollector(private val state: MutableState<PairState>) : FlowCollector<PairState> {
    override suspend fun emit(value: PairState) {
        state.value = value
    }
}
