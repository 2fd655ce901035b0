/*
 * Exposes the UI's colours and vertical gradient brushes, most of them read through getters from
 * Themes.current, so each access reflects the palette that is current at that moment. A few values
 * are fixed, and several overlay colours are picked by the palette's isLight flag.
 */
package store.monych.moonship.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object C {
    private val t: Palette get() = Themes.current

    val bg: Color get() = t.bg
    val text: Color get() = t.text
    val sub: Color get() = t.sub
    val sub2: Color get() = t.sub
    val muted: Color get() = t.muted
    val light: Color get() = t.light
    val orange: Color get() = t.accentSolid
    val orangeText: Color get() = t.accentText
    val peach: Color get() = t.peach
    /**
     * Green, Red and red are fixed and do not follow the palette.
     */
    val Green = Color(0xFF3CCF7A)
    val Red = Color(0xFFFF7B7B)

    val glassBorder: Color get() = t.glassBorder
    val cardBorder: Color get() = t.cardBorder
    val orangeBorder: Color get() = t.selBorder

    val glass get() =
        Brush.verticalGradient(t.glass)
    /**
     * accent holds colour stops, so it is spread into the vararg colour-stop overload; accentGlow
     * takes the colour of the last stop.
     */
    val Orange get() =
        Brush.verticalGradient(*t.accent.toTypedArray())
    val card get() =
        Brush.verticalGradient(t.card)
    val cardSel get() =
        Brush.verticalGradient(t.sel)
    val trough get() =
        Brush.verticalGradient(t.trough)

    val icon: Color get() = t.glassIcon
    val segText: Color get() = t.segText
    val troughBorder: Color get() = t.troughBorder
    val red =
        Brush.verticalGradient(listOf(Color(0x1AFF6E6E), Color(0x0AFF5A5A)))

    // элементы поверх карточек — от настроек светлой/тёмной темы
    val isLight: Boolean get() = t.isLight
    /**
     * Low-alpha tints whose values differ between light and dark themes.
     */
    val line: Color get() = if (t.isLight) Color(0x141E325A) else Color(0x1ABED7FF)
    val track: Color get() = if (t.isLight) Color(0x0F1E325A) else Color(0x14FFFFFF)
    val strong: Color get() = if (t.isLight) t.text else Color.White
    val accentGlow: Color get() = t.accent.last().second
    val navBg: Color get() = t.nav
    val navBorder: Color get() = t.navBorder
    val navIdle: Color get() = t.navIdle
    val field: Color get() = if (t.isLight) Color(0xFFEEF2F8) else Color(0x59050A18)
    val dialog: Color get() = if (t.isLight) Color(0xFFFFFFFF) else t.glass.last()
    val toggleOff: Color get() = Color(if (t.isLight) 0xFFC9D2E2 else 0xFF3A455C)
    /**
     * chip reuses the first trough gradient colour.
     */
    val chip: Color get() = t.trough.first()
}
