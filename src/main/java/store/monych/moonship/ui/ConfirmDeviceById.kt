/*
 * Confirms a pairing by id on the IO dispatcher and stores the outcome in Compose state as a
 * ConfirmUi value.
 */
package store.monych.moonship.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import store.monych.moonship.data.PairApi
import store.monych.moonship.data.Pairing

suspend fun confirmDeviceById(api: PairApi, id: String, name: String?, result: MutableState<ConfirmUi>) {
    // Failures become Error. A blank deviceName falls back to name, or to a fixed label if name is
    // null.
    result.value = runCatching { withContext(Dispatchers.IO) { confirmPairById(api, id) } }
        .fold(
            onSuccess = { ok -> ConfirmUi.Done(ok.deviceName.ifBlank { name ?: "Устройство" }) },
            onFailure = { ConfirmUi.Error(Pairing.confirmErrorText(it)) },
        )
}
