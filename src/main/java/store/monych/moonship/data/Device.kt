package store.monych.moonship.data

/** A known device. */
data class Device(
    val id: Long,
    val name: String,
    val kind: String,
    val lastSeen: String,
    val allowed: Boolean,
    val isCurrent: Boolean,
)
