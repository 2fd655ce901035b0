/*
 * Mirrors PairFlow.state into Compose state and suspends until the flow completes or the caller is
 * cancelled.
 */
package store.monych.moonship.ui

import androidx.compose.runtime.MutableState
import store.monych.moonship.data.PairFlow
import store.monych.moonship.data.PairState

suspend fun collectPairState(flow: PairFlow, state: MutableState<PairState>) {
    flow.state.collect(PairStateCollector(state))
}
