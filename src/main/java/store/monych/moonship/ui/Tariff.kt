/*
 * Holds a plan's name, traffic in gb, price and popular flag.
 */
package store.monych.moonship.ui

data class Tariff(
  val name: String,
  val gb: Int,
  val price: Int,
  val popular: Boolean = false,
)
