/*
 * Rough coordinates (lat, lon in degrees) of the countries the globe draws a route between: the
 * user's country and the country of the node in use.
 */
package store.monych.moonship.data

object Geo {
    private val COORDS = mapOf(
        "RU" to (55.75 to 37.62), "BY" to (53.9 to 27.57), "KZ" to (51.17 to 71.45), "UA" to (50.45 to 30.52),
        "DE" to (50.11 to 8.68), "NL" to (52.37 to 4.9), "FI" to (60.17 to 24.94), "SE" to (59.33 to 18.07),
        "EE" to (59.44 to 24.75), "LV" to (56.95 to 24.11), "LT" to (54.69 to 25.28), "PL" to (52.23 to 21.01),
        "FR" to (48.86 to 2.35), "GB" to (51.51 to -0.13), "CH" to (47.38 to 8.54), "AT" to (48.21 to 16.37),
        "TR" to (41.01 to 28.98), "AM" to (40.18 to 44.51), "GE" to (41.72 to 44.79), "AE" to (25.2 to 55.27),
        "US" to (40.71 to -74.01), "CA" to (43.65 to -79.38), "JP" to (35.68 to 139.69), "SG" to (1.35 to 103.82),
        "HK" to (22.32 to 114.17), "IN" to (19.08 to 72.88), "KR" to (37.57 to 126.98), "AU" to (-33.87 to 151.21),
    )

    /** Coordinates of an ISO country code, or null when unknown. */
    fun coords(iso: String): Pair<Double, Double>? = COORDS[iso.uppercase()]

    fun coordsFor(n: Node): Pair<Double, Double>? = coords(n.iso)
}
