/*
 * Runs the by-code confirmation on the IO dispatcher and writes the outcome into the given Compose
 * state as a ConfirmUi value.
 */
package store.monych.moonship.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import store.monych.moonship.data.PairApi
import store.monych.moonship.data.Pairing

suspend fun confirmDeviceByCode(api: PairApi, code: String, result: MutableState<ConfirmUi>) {
    // Any failure becomes Error. A blank deviceName falls back to the Pairing.kindRu label for
    // deviceKind.
    result.value = runCatching { withContext(Dispatchers.IO) { confirmPairByCode(api, code) } }
        .fold(
            onSuccess = { ok ->
                val name = if (ok.deviceName.isNotBlank()) ok.deviceName else Pairing.kindRu(ok.deviceKind)
                ConfirmUi.Done(name)
            },
            onFailure = { ConfirmUi.Error(Pairing.confirmErrorText(it)) },
        )
}
