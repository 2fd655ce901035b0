/*
 * Carries a pairing's status, confirmability, device details and remaining lifetime.
 */
package store.monych.moonship.data

data class PairInfo(
    val status: String,
    val canConfirm: Boolean,
    val deviceName: String,
    val deviceKind: String,
    val expiresIn: Int,
)
