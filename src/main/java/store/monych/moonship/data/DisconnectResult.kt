package store.monych.moonship.data

/** Result of POST /api/v1/app/devices/disconnect. */
data class DisconnectResult(
    val ok: Boolean,
    val disconnected: Boolean,
    val wasCurrent: Boolean,
    val info: DevicesInfo,
)
