/*
 * Detects TV environments and adapts Compose UI for D-pad use. isTvDevice inspects the running
 * device through Context, isTvConfiguration reads the uiMode bits of a Configuration, and isTv
 * combines the LocalIsTv composition local with the current configuration. Callers pass the
 * resulting flag into tvSafePadding and tvFieldArrows. focusRing keeps its own focus state and,
 * when focused, paints a fill and two stroked outlines over the content.
 */
package store.monych.moonship.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// TV: детект, паддинги, фокус-кольцо, D-pad навигация между полями.

val LocalIsTv = compositionLocalOf { false }

/**
 * Checks the UI mode service first and falls back to the leanback feature flags. If the service is
 * unavailable, the safe cast yields null and only the feature check decides.
 */
fun isTvDevice(ctx: Context): Boolean {
    val um = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    if (um?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
    val pm = ctx.packageManager
    return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)
}

/**
 * Kotlin infix `and` binds tighter than `==`, so uiMode is masked to its type bits before
 * comparing, and night-mode bits cannot affect the result.
 */
fun isTvConfiguration(c: Configuration): Boolean =
    c.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

/** TV, в т.ч. эмулируемый через uiMode=TV на обычном экране. */
@Composable
fun isTv(): Boolean = LocalIsTv.current ||
    isTvConfiguration(LocalConfiguration.current)

/** TV: внутренние паддинги по краям экрана. */
val TvSafeH: Dp = 24.dp
val TvSafeV: Dp = 16.dp

fun Modifier.tvSafePadding(tv: Boolean): Modifier =
    if (tv) padding(horizontal = TvSafeH, vertical = TvSafeV) else this

val FocusRingColor = Color.White
val FocusRingInner = Color(0xFFFF9A2E)
val FocusFill = Color(0x26FFFFFF)

/**
 * Видимое кольцо фокуса для D-pad: белое внешнее + тёплое
 * внутреннее, по форме фокусируемого контейнера (круг/скругление).
 */
@Composable
fun Modifier.focusRing(shape: Shape? = null): Modifier {
    // Remembered at each call site, so every modified element tracks its own focus.
    var focused by remember { mutableStateOf(false) }
    return this
        .onFocusChanged { focused = it.isFocused }
        .drawWithContent {
            // Content is drawn first so the fill and rings land on top of it.
            drawContent()
            if (focused) drawRing(shape ?: autoShape(size))
        }
}

/**
 * Sizes within 1.5dp of square get a circle, e.g. 48×48dp; a 120×48dp box gets 14dp rounded
 * corners.
 */
private fun DrawScope.autoShape(s: Size): Shape =
    if (abs(s.width - s.height) < 1.5.dp.toPx()) CircleShape
    else RoundedCornerShape(14.dp)

private fun DrawScope.drawRing(shape: Shape) {
    val density = this
    // внутренняя заливка: полупрозрачный белый
    drawOutline(shape.createOutline(size, layoutDirection, density), FocusFill)
    // A stroke is centred on its path, so the outer outline is shrunk by ow and shifted by ow/2 to
    // keep it inside the bounds. With a 100px box and ow = 6px, the outline is 94px wide, shifted
    // 3px, and the stroke spans 0 to 100.
    val ow = 3.dp.toPx()
    val iw = 1.5.dp.toPx()
    val w = ow / 2
    // внешнее белое кольцо
    val outer = shape.createOutline(
        Size(size.width - ow, size.height - ow), layoutDirection, density
    )
    drawContext.transform.translate(w, w)
    try {
        drawOutline(outer, FocusRingColor, style = Stroke(width = ow))
    } finally {
        // Restored in finally so the inner ring starts from the original origin even if drawing
        // throws.
        drawContext.transform.translate(-w, -w)
    }
    // внутреннее тёплое кольцо
    val inner = shape.createOutline(
        Size(size.width - ow * 2 - iw, size.height - ow * 2 - iw), layoutDirection, density
    )
    val iw2 = iw / 2
    // Equals ow + iw/2, placing the inner stroke's outer edge exactly at ow. With ow = 6 and iw =
    // 3, pad is 7.5, the width is 85, and the stroke spans 6 to 94, flush inside the white ring.
    val pad = ow + iw - iw2
    drawContext.transform.translate(pad, pad)
    try {
        drawOutline(inner, FocusRingInner, style = Stroke(width = iw))
    } finally {
        drawContext.transform.translate(-pad, -pad)
    }
}

/**
 * D-pad вверх/вниз переводит фокус между полями ввода.
 */
@Composable
fun Modifier.tvFieldArrows(tv: Boolean): Modifier {
    if (!tv) return this
    val fm = LocalFocusManager.current
    // The preview phase runs before the focused field, so the arrow keys are caught before a text
    // field can use them for cursor movement.
    return this.onPreviewKeyEvent { ev ->
        if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        // moveFocus reports whether focus moved, so at the first or last field the key is not
        // consumed and falls through.
        when (ev.key) {
            Key.DirectionDown -> fm.moveFocus(FocusDirection.Down)
            Key.DirectionUp -> fm.moveFocus(FocusDirection.Up)
            else -> false
        }
    }
}
