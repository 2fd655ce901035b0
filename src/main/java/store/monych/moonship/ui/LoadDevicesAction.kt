/*
 * Fetches the device list and wraps any thrown exception in a failed Result instead of propagating
 * it.
 */
package store.monych.moonship.ui

import kotlinx.coroutines.CoroutineScope
import store.monych.moonship.data.DevicesInfo
import store.monych.moonship.data.Services

private class LoadDevicesAction {
    suspend operator fun invoke(scope: CoroutineScope): Result<DevicesInfo> =
        runCatching { Services.devicesApi().list() }
}
