/*
 * Builds the home screen's focusable globe control and a server list row. globeButton chains a
 * test tag, a focus requester, the focus glow and a click handler with no ripple, so the glow and
 * scale are the only feedback. globeSoftFocus keeps its focus flag in local state, which drives
 * both the animated scale and the drawn glow. ServerRow arranges an icon, two text lines, ping
 * info and an optional trailing icon in a rounded card.
 */
package store.monych.moonship.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The interaction source is remembered so it stays the same across recompositions, and indication
 * = null turns off the default press ripple; onClickLabel is the label announced by accessibility
 * services.
 */
@Composable
private fun globeButton(
    modifier: Modifier,
    requester: FocusRequester,
    onClick: () -> Unit,
): Modifier = modifier
    .testTag("globe")
    .focusRequester(requester)
    .globeSoftFocus()
    .clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClickLabel = "Подключение",
        onClick = onClick,
    )

// While focused, the globe is scaled up slightly and a radial glow is drawn behind it.
@Composable
private fun Modifier.globeSoftFocus(): Modifier {
    // Set only by the onFocusChanged callback below, which reports the focus of the clickable
    // target that follows it in the chain; it starts false.
    var focused by remember { mutableStateOf(false) }
    // Animates smoothly between 1.0 and 1.03 instead of jumping when focus changes.
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.03f else 1.0f,
        label = "globeFocus",
    )
    return this
        .onFocusChanged { focused = it.isFocused }
        .drawBehind {
            if (focused) {
                // The radius is the shorter side times 0.5148; for a 100×80 box that gives 41.18,
                // so the glow reaches slightly past the inscribed circle.
                val gradientRadius = minOf(size.width, size.height) * 0.39f * 1.32f
                val center = Offset(size.width / 2f, size.height / 2f)
                // The circle uses the gradient's own radius, so the last stop (alpha 0) fades out
                // exactly at the circle's edge.
                drawCircle(
                    brush = Brush.radialGradient(
                        colorStops = *arrayOf(
                            0.0f to Themes.current.glow.copy(alpha = 0.20f),
                            0.62f to Themes.current.glow.copy(alpha = 0.18f),
                            0.80f to Themes.current.glow.copy(alpha = 0.10f),
                            1.0f to Themes.current.glow.copy(alpha = 0f),
                        ),
                        center = center,
                        radius = gradientRadius,
                    ),
                    radius = gradientRadius,
                    center = center,
                )
            }
        }
        .graphicsLayer {
            // This layer comes after drawBehind, so it scales the content but not the glow drawn
            // above.
            scaleX = scale
            scaleY = scale
        }
}

@Composable
internal fun ServerRow(
    modifier: Modifier,
    highlighted: Boolean,
    icon: @Composable (() -> Unit),
    title: String,
    sub: String,
    ping: Int?,
    trailingIcon: ImageVector?,
    onClick: () -> Unit,
) {
    // Padding comes after tap, so the tappable area includes the inner padding.
    Row(
        modifier.fillMaxWidth()
            .cardBox(RoundedCornerShape(15.dp), highlighted)
            .tap(RoundedCornerShape(15.dp), onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text take the free width, pushing ping and trailing icon to the end.
        Column(modifier = Modifier.weight(1f)) {
            T(title, 13.sp, FontWeight.ExtraBold)
            T(sub, 9.5.sp, FontWeight.Medium, C.sub)
        }
        PingInfo(ping)
        // The spacer is added only when there is a trailing icon, so no gap is left without one.
        trailingIcon?.let {
            Spacer(Modifier.width(6.dp))
            Icon(it, null, modifier = Modifier.size(18.dp), tint = C.sub)
        }
    }
}
