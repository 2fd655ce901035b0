/*
 * Private Color helpers, where rgba maps alpha 0.5 to 127.
 */
package store.monych.moonship.ui

import androidx.compose.ui.graphics.Color

private fun colorFromHex(hex: Long): Color = Color(hex)

private fun rgba(r: Int, g: Int, b: Int, a: Float): Color = Color(r, g, b, (a * 255).toInt())
