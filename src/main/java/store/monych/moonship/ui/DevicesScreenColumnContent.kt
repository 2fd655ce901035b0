/*
 * Renders the body of the devices screen as a column-content lambda. Its state lives in
 * MutableState holders that the caller passes in. Reading those holders inside invoke ties
 * recomposition to loading, error and info. The retry button passes the same holders to reload.
 * Tapping a device only writes confirmState and leaves any follow-up to whoever observes that
 * state.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import store.monych.moonship.data.Device
import store.monych.moonship.data.DevicesApi
import store.monych.moonship.data.DevicesInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Devices screen body: header, then a loading, error, unlimited or device-list state.
private class DevicesScreenColumnContent(
    private val onBack: () -> Unit,
    private val infoState: MutableState<DevicesInfo?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val confirmState: MutableState<Device?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        SubHeader("Устройства", onBack)
        val info by infoState
        val loading by loadingState
        val error by errorState
        // Branch order sets priority: while loading is true nothing else shows, an error hides any
        // earlier info, and with info, error and loading all unset only the header remains.
        if (loading) {
            T(
                "Загружаем список устройств…",
                12.sp,
                FontWeight.Medium,
                C.sub,
                Modifier.padding(20.dp)
            )
        } else if (error != null) {
            Column(Modifier.padding(16.dp)) {
                // The !! is needed because a delegated local cannot be smart-cast after its null
                // check.
                T(
                    error!!,
                    12.sp,
                    FontWeight.SemiBold,
                    C.peach
                )
                Spacer(Modifier.height(10.dp))
                SmallButton(
                    "Повторить",
                    Icons.Outlined.Refresh
                ) {
                    reload(
                        scope,
                        loadingState,
                        errorState,
                        infoState
                    )
                }
            }
        } else if (info != null) {
            // Same smart-cast limit as with error; copying into current avoids repeating !! below.
            val current = info!!
            // When limited is false the list is never drawn, so no device can be picked for
            // confirmation.
            if (!current.limited) {
                T(
                    "Для вашей подписки нет ограничения по числу устройств.",
                    12.sp,
                    FontWeight.Medium,
                    C.sub,
                    Modifier.padding(20.dp)
                )
            } else {
                // The callback only stores the tapped device in confirmState; nothing is
                // disconnected from this screen.
                DevicesList(current) { device ->
                    confirmState.value = device
                }
            }
        }
    }
}

// Loading is set and the error cleared first; the result lands in info, or its text in error.
private fun reload(scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String?>, info: MutableState<DevicesInfo?>) {
    loading.value = true; error.value = null
    scope.launch {
        val r = withContext(Dispatchers.IO) { runCatching { fetchDevices() } }
        loading.value = false
        r.onSuccess { info.value = it }.onFailure { error.value = DevicesApi.errorText(it) }
    }
}
