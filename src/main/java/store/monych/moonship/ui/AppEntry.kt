/*
 * Value type pairing a pkg string with a label string.
 */
package store.monych.moonship.ui

data class AppEntry(val pkg: String, val label: String)
