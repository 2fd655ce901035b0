/*
 * Phases held by DpiState.phase, which starts at IDLE.
 */
package store.monych.moonship.dpi

enum class DpiPhase { IDLE, PICKING, RUNNING }
