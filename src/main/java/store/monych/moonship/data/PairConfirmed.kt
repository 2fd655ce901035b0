/*
 * Confirmation result holding the paired device's label and kind.
 */
package store.monych.moonship.data

data class PairConfirmed(val deviceName: String, val deviceKind: String)
