/*
 * Three globe modes, OFF, ON and SCAN, carrying no data.
 */
package store.monych.moonship.ui

enum class GlobeMode { OFF, ON, SCAN }
