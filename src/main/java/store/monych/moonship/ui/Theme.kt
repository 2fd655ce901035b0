/*
 * Shared look-and-feel helpers for the UI, built on Compose and the Manrope font. Text goes
 * through ts and T, and the surface modifiers (spaceBg, glassBox, orangeBox, cardBox) paint
 * backgrounds that BigButton, SmallButton and Segmented stack with tap to form clickable pills.
 * Colours are read from C and Themes.current at the moment a modifier is built or drawn. Latency
 * flows one way: pingLevel turns milliseconds into a 0..4 level, pingLevelColor turns that level
 * into a colour, and SignalBars and pingColor both reuse that chain.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Random
import store.monych.moonship.R

/**
 * Millisecond bounds of the latency bands that pingLevel uses.
 */
const val PING_EXCELLENT_MAX = 150
const val PING_GREEN_MAX = 300
const val PING_ORANGE_MAX = 1000

/**
 * The medium file is registered for both Medium and Normal, so Normal-weight text renders with
 * that file instead of a weight picked from the others.
 */
val Manrope = FontFamily(
    Font(R.font.manrope_medium, FontWeight.Medium),
    Font(R.font.manrope_medium, FontWeight.Normal),
    Font(R.font.manrope_semibold, FontWeight.SemiBold),
    Font(R.font.manrope_bold, FontWeight.Bold),
    Font(R.font.manrope_extrabold, FontWeight.ExtraBold),
)

val PingOrange = Color(0xFFFF9F2E)
val PingRed = Color(0xFFEF4B4B)

/**
 * Every style made here uses Manrope, so only size, weight and colour vary between callers.
 */
fun ts(
    size: TextUnit,
    weight: FontWeight = FontWeight.Medium,
    color: Color = C.text,
) = TextStyle(fontSize = size, fontWeight = weight, color = color, fontFamily = Manrope)

/**
 * Copies the ts style and adds alignment; center false leaves alignment Unspecified, so the text
 * falls back to the default start alignment.
 */
@Composable
fun T(
    text: String,
    size: TextUnit = 14.sp,
    weight: FontWeight = FontWeight.Medium,
    color: Color = C.text,
    modifier: Modifier = Modifier,
    center: Boolean = false,
    lineHeight: TextUnit = TextUnit.Unspecified,
    mono: Boolean = false,
    nowrap: Boolean = false,
) = Text(
    text = text,
    modifier = modifier,
    style = ts(size, weight, color).copy(
        textAlign = if (center) TextAlign.Center else TextAlign.Unspecified,
        lineHeight = lineHeight,
    ).let { if (mono) it.copy(fontFamily = FontFamily.Monospace) else it },
    maxLines = if (nowrap) 1 else Int.MAX_VALUE,
    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
)

/** Космический фон: базовый фон + туманности + слабый звёздный слой. */
fun Modifier.spaceBg(): Modifier = this
    .background(C.bg)
    .drawBehind {
        // The theme is read inside the draw block, so each draw uses whatever theme is current
        // then.
        val t = Themes.current
        // туманности (радиальные градиенты)
        t.nebulas.forEachIndexed { i, (c, fx, fy) ->
            val r = size.width * (0.8f + i * 0.05f)
            // fx and fy are fractions of the canvas, and the radius grows with the index: on a
            // 1000 px wide canvas, nebula 0 gets 800 px and nebula 2 gets 900 px.
            val center = Offset(size.width * fx, size.height * fy)
            drawCircle(
                brush = Brush.radialGradient(listOf(c, Color.Transparent), center = center, radius = r),
                radius = r, center = center,
            )
        }
        // мелкие звёзды — детерминированно (не мигают при перерисовке)
        if (t.stars) {
            // Each star takes four nextFloat calls in a fixed order, so adding or reordering a
            // call moves every later star.
            val rng = Random(7L)
            repeat(90) {
                val x = rng.nextFloat() * size.width
                val y = rng.nextFloat() * size.height
                // Radii fall between 0.6 and 1.8 px and alphas between 0.15 and 0.70.
                val r = 0.6f + rng.nextFloat() * 1.2f
                drawCircle(Color(0xFFDFE8FF).copy(alpha = 0.15f + rng.nextFloat() * 0.55f), r, Offset(x, y))
            }
        }
    }

/** Стеклянная «pill»-кнопка с верхним бликом. */
fun Modifier.glassBox(shape: Shape = RoundedCornerShape(999.dp)): Modifier = this
    .shadow(6.dp, shape, spotColor = Color.Black, ambientColor = Color.Black)
    .clip(shape)
    .background(C.glass)
    .border(1.dp, C.glassBorder, shape)
    .drawBehind {
        // верхний блик
        val hl = if (C.isLight) Color(0xCCFFFFFF) else Color(0x47FFFFFF)
        // The highlight is inset by a third of the height on each side: a 300×50 pill gets a line
        // from about x 16.7 to 283.3 at y 1.5.
        drawLine(hl, Offset(size.height / 3, 1.5f), Offset(size.width - size.height / 3, 1.5f), 1.5f)
    }

/** Оранжевая кнопка-действие со свечением. */
fun Modifier.orangeBox(shape: Shape = RoundedCornerShape(999.dp), glow: Boolean = true): Modifier = this
    .then(
        if (glow) Modifier.shadow(10.dp, shape, spotColor = C.accentGlow, ambientColor = C.accentGlow)
        else Modifier
    )
    .clip(shape)
    .background(C.orange)
    .border(1.dp, Themes.current.accentBorder, shape)
    .drawBehind {
        // Same inset highlight as glassBox, but always white at a fixed alpha and 2 px thick,
        // whatever the theme.
        drawLine(
            Color(0x99FFFFFF), Offset(size.height / 3, 1.5f),
            Offset(size.width - size.height / 3, 1.5f), 2f
        )
    }

/** Карточка. */
fun Modifier.cardBox(shape: Shape = RoundedCornerShape(16.dp), selected: Boolean = false): Modifier = this
    .clip(shape)
    .background(if (selected) C.cardSel else C.card)
    .border(1.dp, if (selected) C.orangeBorder else C.cardBorder, shape)

/** Нажатие без своей формы рамки фокуса. */
@Composable
fun Modifier.tap(onClick: () -> Unit): Modifier = tap(null, onClick)

/** Нажатие с рамкой фокуса и рябью. */
@Composable
fun Modifier.tap(shape: Shape?, onClick: () -> Unit): Modifier {
    // Remembered so the same source survives recomposition and is shared by focusRing and the
    // ripple.
    val interactionSource = remember { MutableInteractionSource() }
    return this.focusRing(shape).clickable(
        interactionSource = interactionSource,
        indication = ripple(color = if (C.isLight) C.text else Color.White),
        onClick = onClick,
    )
}

/**
 * Primary buttons take the orange surface and glass ones the glass surface, and in both cases the
 * whole row is the tap target.
 */
@Composable
fun BigButton(
    text: String,
    icon: ImageVector?,
    primary: Boolean = false,
    height: Dp = 50.dp,
    textSize: TextUnit = 15.sp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Matches the default pill shape of orangeBox and glassBox, so the shape passed to tap follows
    // the visible outline.
    val shape = RoundedCornerShape(999.dp)
    Row(
        modifier
            .fillMaxWidth()
            .height(height)
            .then(if (primary) Modifier.orangeBox() else Modifier.glassBox())
            .tap(shape, onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Icon and label share one tint, so a primary button's icon switches colour together with
        // its text.
        val tint = if (primary) C.orangeText else C.icon
        if (icon != null) {
            // A null content description leaves the label text as the only accessible name.
            Icon(icon, null, Modifier.size(18.dp), tint)
            Spacer(Modifier.width(9.dp))
        }
        T(text, textSize, FontWeight.ExtraBold, tint)
    }
}

/**
 * Same pill as BigButton, only shorter at 34 dp and with 12 sp text.
 */
@Composable
fun SmallButton(
    text: String,
    icon: ImageVector? = null,
    primary: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) = BigButton(text, icon, primary, height = 34.dp, textSize = 12.sp, modifier = modifier, onClick = onClick)

/** A short orange pill for a single call to action. */
@Composable
fun CapsulePrimary(text: String, onClick: () -> Unit) = SmallButton(text, primary = true, onClick = onClick)

/** The card every dialog's content sits in. */
@Composable
fun DialogCard(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.widthIn(max = 380.dp).fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(C.dialog)
        .border(1.dp, C.cardBorder, RoundedCornerShape(20.dp)).padding(18.dp),
    content = content,
)

/**
 * Stateless: the caller owns selectedIndex and must update it in onSelect for the highlight to
 * move.
 */
@Composable
fun Segmented(
    options: List<String>,
    selectedIndex: Int,
    height: Dp = 38.dp,
    textSize: TextUnit = 14.sp,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
) {
    val shape = RoundedCornerShape(999.dp)
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(C.trough)
            .border(1.dp, C.troughBorder, shape)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Segments share the width equally through weight(1f). An index outside the list
        // highlights none, and a tap reports its own index even if it is already selected.
        options.forEachIndexed { i, label ->
            val sel = i == selectedIndex
            Box(
                Modifier
                    .weight(1f)
                    .height(height)
                    .then(if (sel) Modifier.orangeBox(glow = false) else Modifier.clip(shape))
                    .tap(shape) { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) {
                T(
                    label, textSize, FontWeight.ExtraBold,
                    if (sel) C.orangeText else C.segText
                )
            }
        }
    }
}

// SignalBars — маленькие барчики индикатора сигнала 1×4.

@Composable
fun SignalBars(level: Int, modifier: Modifier = Modifier) {
    // level: 0 — нет сигнала, 4 — отлично.
    val color = pingLevelColor(level)
    // Bottom alignment inside the fixed 15 dp row makes the bars rise from a common baseline.
    Row(
        modifier.height(15.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Bars with index below level are coloured: level 2 colours the 5 and 8 dp bars orange,
        // any level of 4 or more colours all four, and 0 or below colours none.
        listOf(5, 8, 11, 15).forEachIndexed { idx, h ->
            Box(
                Modifier
                    .width(4.dp)
                    .height(h.dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(
                        if (idx < level) color
                        else if (C.isLight) Color(0x331E325A) else Color(0x40A0AFCD)
                    )
            )
        }
    }
}

/**
 * Сила сигнала (1..4) по задержке; без задержки (null) — 0.
 */
fun pingLevel(ms: Int?): Int = when {
    // Boundaries are inclusive: 150 gives 4, 151 gives 3, 1000 gives 2 and 1001 gives 1; zero and
    // negative values give 4.
    ms == null -> 0
    ms <= PING_EXCELLENT_MAX -> 4
    ms <= PING_GREEN_MAX -> 3
    ms <= PING_ORANGE_MAX -> 2
    else -> 1
}

/** Цвет по силе сигнала: 3..4 зелёный, 2 оранжевый, остальное красный. */
fun pingLevelColor(level: Int): Color = when (level) {
    // Levels 0 and 1, and any out-of-range level, all fall through to red, so a missing ping shows
    // red.
    4, 3 -> C.Green
    2 -> PingOrange
    else -> PingRed
}

/** Цвет задержки: ≤150 зелёный, 151..300 зелёный, 301..1000 оранжевый, >1000 красный. */
fun pingColor(ms: Int?): Color = pingLevelColor(pingLevel(ms))
