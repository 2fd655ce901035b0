/*
 * Groups lat and lon float arrays with a land boolean array.
 */
package store.monych.moonship.ui

class Dots(val lat: FloatArray, val lon: FloatArray, val land: BooleanArray)
