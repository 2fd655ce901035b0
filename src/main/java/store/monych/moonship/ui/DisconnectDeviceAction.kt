/*
 * Disconnects one device on the IO dispatcher and reports the outcome through toast. On success it
 * replaces infoState with the info returned by the call. runCatching catches exceptions from the
 * call, and DevicesApi.errorText turns them into the toast text instead of letting them leave
 * invoke.
 */
package store.monych.moonship.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import store.monych.moonship.data.Device
import store.monych.moonship.data.DevicesApi
import store.monych.moonship.data.DevicesInfo
import store.monych.moonship.data.Services

private class DisconnectDeviceAction(
    private val device: Device,
    private val toast: (String) -> Unit,
    private val infoState: MutableState<DevicesInfo?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val res = withContext(Dispatchers.IO) {
            runCatching { Services.devicesApi().disconnect(device.id) }
        }
        res.onSuccess { result ->
            infoState.value = result.info
            toast(
                when {
                    result.wasCurrent -> "Это устройство отключено"
                    result.disconnected -> "Устройство отключено"
                    else -> "Устройство уже было отключено"
                }
            )
        }.onFailure { throwable ->
            toast(DevicesApi.errorText(throwable))
        }
    }
}
