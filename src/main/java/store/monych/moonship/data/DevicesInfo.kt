package store.monych.moonship.data

/** All devices linked to the subscription + limit state. */
data class DevicesInfo(
    val limited: Boolean,
    val limit: Int,
    val count: Int,
    val used: Int,
    val overLimit: Boolean,
    val currentId: Long?,
    val devices: List<Device>,
) {
    /** "used/limit", e.g. "2/4". */
    val usage: String get() = "$used/$limit"
}
