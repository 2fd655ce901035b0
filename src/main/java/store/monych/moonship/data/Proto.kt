/*
 * Names the two supported protocols as enum constants.
 */
package store.monych.moonship.data

enum class Proto { VLESS, HY2 }
