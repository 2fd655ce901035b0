/*
 * Groups the colors, color lists and flags of one named theme into a single value of read-only
 * properties, covering background, text tones, cards, selection, glass, accent, sphere, navigation
 * and a light-mode flag.
 */
package store.monych.moonship.ui

import androidx.compose.ui.graphics.Color

/**
 * As a data class, copy() can derive a variant palette by overriding single fields, and equality
 * compares every field.
 */
data class Palette(
  val key: String, val title: String,
  val bg: Color, val nebulas: List<Triple<Color, Float, Float>>, val stars: Boolean,
  val text: Color, val sub: Color, val muted: Color, val light: Color,
  val card: List<Color>, val cardBorder: Color,
  val sel: List<Color>, val selBorder: Color,
  val glass: List<Color>, val glassBorder: Color, val glassIcon: Color,
  val accent: List<Pair<Float, Color>>, val accentText: Color, val accentBorder: Color, val accentSolid: Color,
  val trough: List<Color>, val troughBorder: Color,
  val segText: Color, val glow: Color, val ring: Color,
  val sphere: List<Color>, val land: List<Color>, val sea: Color, val rim: Color,
  val nav: Color, val navBorder: Color, val navIdle: Color,
  val isLight: Boolean, val peach: Color
)
