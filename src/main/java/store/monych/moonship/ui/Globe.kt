/*
 * Draws an animated dotted globe in Compose, with an optional raised route arc between two (lat,
 * lon) points in degrees. Dot positions are read once from a binary asset and cached. Each frame
 * projects them orthographically around a view centre that follows the route midpoint: in ON mode
 * it sways, in SCAN mode it spins, and in OFF mode it stays put. Visible dots are sorted into five
 * depth bins so each bin is drawn with one drawPoints call. Great-circle helpers turn lat/lon
 * pairs into unit vectors to get distance, midpoint and points in between, and the arc lifts its
 * samples outward through projectScaled.
 */
package store.monych.moonship.ui

import android.content.Context
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import java.nio.ByteBuffer
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Holds the parsed dot set for the whole process; the first loadDots call fills it and later calls
 * return the same instance without reading the asset again.
 */
private var dotsCache: Dots? = null

// Формат earth_dots.bin: на точку 5 байт — lat*100 (short), lon*100 (short), флаг суши (byte)
private fun loadDots(ctx: Context): Dots {
    dotsCache?.let { return it }
    // n uses integer division, so trailing bytes short of a full 5-byte record are ignored.
    val data = ctx.assets.open("earth_dots.bin").use { it.readBytes() }
    val n = data.size / 5
    // ByteBuffer.wrap defaults to big-endian, so each short is read high byte first; a stored 4550
    // becomes 45.5 degrees.
    val bb = ByteBuffer.wrap(data)
    val lat = FloatArray(n); val lon = FloatArray(n); val land = BooleanArray(n)
    for (i in 0 until n) {
        lat[i] = bb.getShort() / 100f
        lon[i] = bb.getShort() / 100f
        // Any nonzero flag byte counts as land.
        land[i] = bb.get() != 0.toByte()
    }
    return Dots(lat, lon, land).also { dotsCache = it }
}

// Ортографическая проекция: x, y на canvas и глубина z (>0 — видимая полусфера)
private fun project(lon0: Double, sinLat0: Double, cosLat0: Double, radius: Float, center: Offset,
                    plat: Double, plon: Double): Triple<Float, Float, Float> {
    // Longitude is taken relative to the view centre lon0, already in radians; sinLat0 and cosLat0
    // are precomputed once per frame by the caller, not per dot.
    val pl = Math.toRadians(plat); val lo = Math.toRadians(plon) - lon0
    // z is the cosine of the angle between the point and the view centre: the centre itself gives
    // sin²+cos² = 1, a point 90° away gives 0, and the far side goes negative.
    val z = sin(pl) * sinLat0 + cos(pl) * cosLat0 * cos(lo)
    val x = radius * cos(pl) * sin(lo)
    // Negated because canvas y grows downward while north should be up; the view centre gives x =
    // y = 0 and lands exactly on center.
    val y = -radius * (sin(pl) * cosLat0 - cos(pl) * sinLat0 * cos(lo))
    return Triple(center.x + x.toFloat(), center.y + y.toFloat(), z.toFloat())
}
private fun projectScaled(center: Offset, lon0: Double, sinLat0: Double, cosLat0: Double, radius: Float,
                          lat: Double, lon: Double, scale: Double): Triple<Float, Float, Float> {
    // Pushes the projected point away from the centre by scale but keeps the unscaled depth, so
    // scale 1.2 moves a limb point out to 1.2 radius; this is how the arc is drawn above the
    // surface.
    val (x, y, z) = project(lon0, sinLat0, cosLat0, radius, center, lat, lon)
    return Triple((center.x + (x - center.x) * scale).toFloat(),
        (center.y + (y - center.y) * scale).toFloat(), z)
}

@Composable
fun PixelGlobe(
    mode: GlobeMode,
    modifier: Modifier = Modifier,
    dep: Pair<Double, Double>? = null,
    dest: Pair<Double, Double>? = null,
    animate: Boolean = true,
    lowMotion: Boolean = false,
) {
    val ctx = LocalContext.current
    val dots = remember { loadDots(ctx) }
    val tr = rememberInfiniteTransition(label = "g")

    // turn runs 0 to 1 every 24 s in ON and SCAN when animated; otherwise it is a constant 0.18
    // still fed into the formulas below, e.g. a static ON view sits at sin(0.36π) ≈ 0.9 of maxDev.
    val turn by (if (animate && mode != GlobeMode.OFF)
        tr.animateFloat(0f, 1f, infiniteRepeatable(tween(24_000, easing = LinearEasing)), label = "t")
    else remember { mutableFloatStateOf(0.18f) })
    // pulse cycles every 2.2 s only in animated ON mode, the only mode that draws pulse rings.
    val pulse by (if (animate && mode == GlobeMode.ON)
        tr.animateFloat(0f, 1f, infiniteRepeatable(tween(2_200, easing = LinearEasing)), label = "p")
    else remember { mutableFloatStateOf(0.35f) })

    // центр обзора — середина маршрута
    val midPoint = if (dep != null && dest != null) gcMid(dep, dest) else null
    // Half the route's great-circle length in degrees, i.e. how far each endpoint lies from the
    // midpoint; 0 without a full route.
    val dGc = if (dep != null && dest != null) gcDist(dep, dest) / 2 else 0.0
    // Without a route the view falls back to latitude 42, longitude 22; latitude is clamped to
    // [-60, 70] so the view never centres on a pole.
    val tLat = (midPoint?.first ?: 42.0).coerceIn(-60.0, 70.0)
    val tLon = midPoint?.second ?: 22.0
    // A new route eases the view centre to its target over 1.2 s instead of jumping.
    val latA by animateFloatAsState(tLat.toFloat(), tween(1200, easing = FastOutSlowInEasing), label = "lat")
    val lonA by animateFloatAsState(tLon.toFloat(), tween(1200, easing = FastOutSlowInEasing), label = "lon")
    // Sway limit in degrees: 18 while dGc ≤ 64, then shrinking so dGc + maxDev stays 82, e.g. dGc
    // 70 gives 12, and 0 from dGc 82 on.
    val maxDev = maxOf(0.0, minOf(18.0, 82.0 - dGc))

    var viewLon = lonA.toDouble()
    when (mode) {
        GlobeMode.OFF -> {}
        // ON rocks the view ±maxDev degrees of longitude around the target once per turn cycle.
        GlobeMode.ON -> { viewLon += maxDev * sin(turn * 2 * Math.PI) }
        // SCAN spins a full 360° per cycle starting 40° west of the target longitude, at a fixed
        // latitude of 42.
        GlobeMode.SCAN -> { viewLon = viewLon - 40 + turn * 360.0 }
    }
    val viewLat = if (mode == GlobeMode.SCAN) 42.0 else latA.toDouble()

    Canvas(modifier) {
        val w = size.width; val h = size.height
        // 0.39 of the shorter side leaves room for the halo, which reaches 1.27 radius.
        val radius = minOf(w, h) * 0.39f
        val c = Offset(w / 2f, h / 2f)
        val isOn = mode == GlobeMode.ON
        val th = Themes.current
        val gl = th.glow

        // ореол, кольца пульса и сфера
        if (isOn && lowMotion) {
            // Low-motion ON gets a static halo and no pulse rings.
            drawCircle(Brush.radialGradient(
                0.74f to gl.copy(alpha = 0f), 0.8f to gl.copy(alpha = 0.30f),
                0.9f to gl.copy(alpha = 0.10f), 1f to gl.copy(alpha = 0f),
                center = c, radius = radius * 1.27f), radius * 1.27f, c)
        } else if (isOn) {
            drawCircle(Brush.radialGradient(
                0.7f to gl.copy(alpha = 0f), 0.82f to gl.copy(alpha = 0.42f),
                1f to gl.copy(alpha = 0f),
                center = c, radius = radius * 1.27f), radius * 1.27f, c)
            for (k in 0 until 3) {
                // Three rings offset by a third of a cycle; each grows from 1.03 to 1.23 radius as
                // alpha falls from 0.75 to 0 and the stroke thins from 2.5 to 1.5 dp. With pulse
                // 0.5 and k = 1: t ≈ 0.833, radius ≈ 1.197r, alpha ≈ 0.125.
                val t = (pulse + k / 3f) % 1f
                drawCircle(th.ring.copy(alpha = (1 - t) * 0.75f),
                    radius = radius * (1.03f + t * 0.20f), center = c,
                    style = Stroke((2.5f - t) * density))
            }
        }
        val sphereCols = if (isOn) th.sphere
        else if (th.isLight) listOf(Color(0xFFE6EBF3), Color(0xFFD5DCE8), Color(0xFFC3CCDB))
        else listOf(Color(0xFF1B2436), Color(0xFF111827), Color(0xFF090E1A))
        // The gradient centre is shifted up-left so the sphere looks lit from that side.
        drawCircle(Brush.radialGradient(sphereCols,
            center = Offset(c.x - radius * 0.25f, c.y - radius * 0.35f),
            radius = radius * 1.5f), radius, c)

        val sLat = sin(Math.toRadians(viewLat)); val cLat = cos(Math.toRadians(viewLat))
        val cLon = Math.toRadians(viewLon)

        // точки: 5 корзин по глубине, каждая рисуется одним вызовом
        val seaB = Array(5) { ArrayList<Offset>(1200) }
        val landB = Array(5) { ArrayList<Offset>(600) }
        // The scan line is fixed 0.16 radius right of centre (c.x − r + 1.16r).
        val scanX = c.x - radius + 2f * radius * 0.58f
        val nearB = ArrayList<Offset>(); val behindB = ArrayList<Offset>()
        for (i in dots.lat.indices) {
            val (x, y, z) = project(cLon, sLat, cLat, radius, c, dots.lat[i].toDouble(), dots.lon[i].toDouble())
            // Skips the whole back hemisphere and dots this close to the limb.
            if (z <= 0.02f) continue
            // Depth bin: z 0.5 gives bin 2; z = 1 would give 5, so it is capped at 4.
            val bi = minOf(4, (z * 5).toInt())
            if (dots.land[i]) {
                // Scan: суша у полосы и слева от неё рисуется отдельно
                if (mode == GlobeMode.SCAN) {
                    // Land within 0.32 radius of the scan line horizontally goes to the bright
                    // near set, land further left goes to behindB, and land to the right falls
                    // through to the normal bins.
                    if (kotlin.math.abs(x - scanX) / (radius * 0.32f) < 1f) { nearB.add(Offset(x, y)); continue }
                    if (x < scanX) { behindB.add(Offset(x, y)); continue }
                }
                landB[bi].add(Offset(x, y))
            } else seaB[bi].add(Offset(x, y))
        }
        // All dot, stroke and marker sizes scale with radius through this unit.
        val dotBase = radius / 172f
        for (bi in 0 until 5) {
            // Each bin uses the depth at its middle, e.g. bin 2 uses z 0.5, so nearer bins get
            // larger, more opaque dots.
            val z = (bi + 0.5f) / 5
            val seaCol = if (isOn) th.sea.copy(alpha = 0.25f + z * 0.35f)
            else Color(0xFF3A4658).copy(alpha = 0.18f + z * 0.25f)
            drawPoints(seaB[bi], PointMode.Points, seaCol,
                strokeWidth = (0.5f + z * 0.5f) * 1.8f * dotBase * 1.4f, cap = StrokeCap.Round)
            // In ON, bins 2–4 (z 0.5, 0.7, 0.9) use the first land colour and bins 0–1 the second.
            val col = if (isOn) th.land[if (z > 0.35f) 0 else 1].copy(alpha = 0.35f + z * 0.65f)
            else Color(if (th.isLight) 0xFF7D8AA3 else 0xFF9AA6B8).copy(alpha = 0.25f + z * 0.60f)
            drawPoints(landB[bi], PointMode.Points, col,
                strokeWidth = (if (isOn) 1.9f else 1.7f) * 2f * (0.55f + z * 0.45f) * dotBase * 1.3f,
                cap = StrokeCap.Round)
        }
        if (mode == GlobeMode.SCAN) {
            // Drawn after the depth bins so scanned land sits on top, with the near set using the
            // largest dots.
            drawPoints(behindB, PointMode.Points, th.accent[0].second.copy(alpha = 0.7f),
                3.2f * dotBase * 1.3f, cap = StrokeCap.Round)
            drawPoints(nearB, PointMode.Points, th.accentSolid, 4.2f * dotBase * 1.3f, cap = StrokeCap.Round)
        }
        if (mode == GlobeMode.SCAN) {
            val bandW = 26 * dotBase
            // The band covers the vertical chord of the disc at scanX: half-height sqrt(r² −
            // (0.16r)²) ≈ 0.987r, and max(0f, …) keeps sqrt off a negative argument.
            drawRect(Brush.horizontalGradient(
                listOf(th.accentSolid.copy(alpha = 0f), th.accentSolid.copy(alpha = 0.35f), th.accentSolid.copy(alpha = 0f)),
                startX = scanX - bandW, endX = scanX + bandW),
                topLeft = Offset(scanX - bandW, c.y - sqrt(max(0f, radius * radius - (scanX - c.x) * (scanX - c.x)))),
                size = Size(bandW * 2, 2f * sqrt(max(0f, radius * radius - (scanX - c.x) * (scanX - c.x)))))
            if (!lowMotion) drawCircle(th.accentSolid.copy(alpha = 0.45f), radius, c, style = Stroke(1.6f * density))
        } else if (!lowMotion) {
            drawCircle(if (isOn) th.rim else Color(0xFF8D9AB0).copy(alpha = 0.25f),
                radius, c, style = Stroke(1.5f * density))
        }

        // Top-left gloss drawn over the dots, brighter in ON.
        drawCircle(Brush.radialGradient(listOf(
            Color.White.copy(alpha = if (isOn) 0.16f else 0.06f), Color.Transparent),
            center = Offset(c.x - radius * 0.36f, c.y - radius * 0.48f), radius = radius * 0.8f), radius, c)

        // Drawn last, only in ON with both endpoints; the lambda binds this frame's view so
        // drawGreatArc only passes lat, lon and lift scale.
        if (isOn && dep != null && dest != null) drawGreatArc(dep, dest, c, radius, dotBase) { la, lo, sc ->
            projectScaled(c, cLon, sLat, cLat, radius, la, lo, sc)
        }
    }
}

/** Квадратична дуга між двома точками, вигнута назовні від центру сфери. */
private fun DrawScope.drawArc(
    a: Triple<Float, Float, Float>, b: Triple<Float, Float, Float>,
    c: Offset, dot: Float
) {
    if (a.third <= 0f || b.third <= 0f) return
    val ax = a.first; val ay = a.second
    val bx = b.first; val by = b.second
    val mx = (ax + bx) / 2f; val my = (ay + by) / 2f
    val dx = bx - ax; val dy = by - ay
    val len = hypot(dx, dy).coerceAtLeast(1f)
    var nx = -dy / len; var ny = dx / len
    // нормаль має дивитися від центру
    if ((mx + nx - c.x).pow(2) + (my + ny - c.y).pow(2) < (mx - nx - c.x).pow(2) + (my - ny - c.y).pow(2)) {
        nx = -nx; ny = -ny
    }
    val bend = max(len * 0.75f, 30 * dot)
    val path = Path()
    path.moveTo(ax, ay)
    path.quadraticTo(mx + nx * bend * 2f / 2.2f, my + ny * bend * 2f / 2.2f, bx, by)
    drawPath(path, Themes.current.accent.last().second.copy(alpha = 0.35f),
        style = Stroke(9 * dot, cap = StrokeCap.Round))
    drawPath(path, Brush.linearGradient(Themes.current.accent.map { it.second }, Offset(ax, ay), Offset(bx, by)),
        style = Stroke(3.4f * dot, cap = StrokeCap.Round,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(9 * dot, 6 * dot))))
    for ((px, py) in listOf(ax to ay, bx to by)) {
        drawCircle(Themes.current.accentSolid.copy(alpha = 0.30f), 9 * dot, Offset(px, py))
        drawCircle(Themes.current.accentSolid, 4.6f * dot, Offset(px, py))
        drawCircle(Color.White, 4.6f * dot, Offset(px, py), style = Stroke(1.5f * dot))
    }
}

/**
 * Central angle in degrees by the spherical law of cosines, e.g. (0, 0) to (0, 90) gives acos(0) =
 * 90; the clamp keeps rounding past ±1 from turning acos into NaN.
 */
private fun gcDist(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val la1 = Math.toRadians(a.first); val la2 = Math.toRadians(b.first)
    val dl = Math.toRadians(b.second - a.second)
    return Math.toDegrees(acos((sin(la1) * sin(la2) + cos(la1) * cos(la2) * cos(dl)).coerceIn(-1.0, 1.0)))
}
/**
 * Unit vector with x toward (0, 0), y toward longitude 90 on the equator, and z toward the north
 * pole.
 */
private fun toVec(p: Pair<Double, Double>): DoubleArray {
    val lat = Math.toRadians(p.first); val lon = Math.toRadians(p.second)
    return doubleArrayOf(cos(lat) * cos(lon), cos(lat) * sin(lon), sin(lat))
}
private fun fromVec(v: DoubleArray): Pair<Double, Double> {
    // Normalises before asin so non-unit sums work; the 1e-9 floor avoids dividing by zero, and an
    // all-zero vector comes back as (0, 0).
    val n = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]).coerceAtLeast(1e-9)
    return Math.toDegrees(asin((v[2] / n).coerceIn(-1.0, 1.0))) to Math.toDegrees(atan2(v[1], v[0]))
}
/**
 * The sum of two unit vectors bisects the angle between them, e.g. (0, 0) and (0, 90) sum to (1,
 * 1, 0), giving (0, 45).
 */
private fun gcMid(a: Pair<Double, Double>, b: Pair<Double, Double>): Pair<Double, Double> {
    val va = toVec(a); val vb = toVec(b)
    return fromVec(doubleArrayOf(va[0] + vb[0], va[1] + vb[1], va[2] + vb[2]))
}
/** точка на дуге від a (t=0) до b (t=1), через сферичну лінійну інтерполяцію */
private fun gcLerp(a: Pair<Double, Double>, b: Pair<Double, Double>, t: Double): Pair<Double, Double> {
    val va = toVec(a); val vb = toVec(b)
    val d = acos((va[0]*vb[0]+va[1]*vb[1]+va[2]*vb[2]).coerceIn(-1.0,1.0))
    // Below 1e-6 radians sin(d) is near zero, so near-identical points return a instead of
    // dividing by it; otherwise t = 0.5 weights both ends by sin(d/2)/sin(d).
    if (d < 1e-6) return a
    val s1 = kotlin.math.sin((1-t)*d)/kotlin.math.sin(d); val s2 = kotlin.math.sin(t*d)/kotlin.math.sin(d)
    return fromVec(doubleArrayOf(va[0]*s1+vb[0]*s2, va[1]*s1+vb[1]*s2, va[2]*s1+vb[2]*s2))
}

/** Дуга по сфері (slerp), піднята над поверхнею; вузли переносяться на canvas через proj3. */
private fun DrawScope.drawGreatArc(
    from: Pair<Double, Double>, to: Pair<Double, Double>,
    c: Offset, radius: Float, dotBase: Float,
    proj3: (Double, Double, Double) -> Triple<Float, Float, Float>   // (lat, lon, scale)->xyz
) {
    val gcD = gcDist(from, to)
    // висота підйому росте з довжиною маршруту
    val maxAlt = (minOf(1.0, gcD / 90.0)) * 0.22 + 0.06
    val pts = ArrayList<Triple<Offset, Boolean, Float>>()
    // 48 segments, so 49 samples including both endpoints at t = 0 and t = 1.
    val N = 48
    for (i in 0..N) {
        val t = i.toDouble() / N
        val (lat, lon) = gcLerp(from, to, t)
        val alt = 1.0 + kotlin.math.sin(t * Math.PI) * maxAlt   // найвища точка посередині дуги
        val (x, y, z) = proj3(lat, lon, alt)
        // Depth comes from the unlifted ground point, so a sample counts as in front whenever that
        // point is on the visible hemisphere.
        val front = z > 0f
        // точку за сферою видно лише поза її контуром
        val visible = front || kotlin.math.hypot(x - c.x, y - c.y) > radius * 1.01f
        pts.add(Triple(Offset(x, y), visible, z))
    }
    val path = Path(); var started = false
    for ((pt, vis, _) in pts) {
        // A hidden sample ends the current subpath and the next visible one starts a new one with
        // moveTo, so the arc breaks where it passes behind the sphere instead of cutting across
        // it.
        if (!vis) { started = false; continue }
        if (!started) { path.moveTo(pt.x, pt.y); started = true } else path.lineTo(pt.x, pt.y)
    }
    // A wide translucent glow goes under a dashed gradient stroke; the gradient runs from the
    // first sample to the last even when those are hidden.
    drawPath(path, Themes.current.accent.last().second.copy(alpha = 0.35f),
        style = Stroke(9f * dotBase, cap = StrokeCap.Round))
    drawPath(path, Brush.linearGradient(Themes.current.accent.map { it.second }, pts.first().first, pts.last().first),
        style = Stroke(3.4f * dotBase, cap = StrokeCap.Round,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(9 * dotBase, 6 * dotBase))))
    // Markers are drawn only for visible endpoints; endpoints sit at lift 1, so one on the back
    // side lies inside the disc and stays hidden.
    for ((pt, vis, _) in listOf(pts.first(), pts.last())) if (vis) {
        drawCircle(Themes.current.accentSolid.copy(alpha = 0.30f), 9f * dotBase, pt)
        drawCircle(Themes.current.accentSolid, 4.6f * dotBase, pt)
        drawCircle(Color.White, 4.6f * dotBase, pt, style = Stroke(1.5f * dotBase))
    }
}
