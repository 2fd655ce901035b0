/*
 * Lays out the home screen's center: a hero stack (exit IP line, orbital ring with play button and
 * countdown, server chip) and a status row with optional sync and ping buttons on either side. All
 * state arrives as parameters and user actions leave through the lambdas, so these composables
 * hold only press and animation state of their own. In the hero, one interaction source per
 * control drives both its press-scale animation and its click handling.
 */
package store.monych.moonship.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Center hero: the orbital ring with the play button inside it. The exit IP label sits
// above the ring in a slot that always exists (so the ring never jumps as it appears or
// clears), and the server chip below the ring opens routing.
@Composable
private fun HeroStack(ring: Float, secondsLeft: Int, playing: Boolean, exitIp: String?, serverName: String, onTogglePlay: () -> Unit, onOpenRouting: () -> Unit) {
    // A non-null exit IP counts as connected. It controls both whether the IP line shows and
    // whether the button shows a countdown or a zero time.
    val live = exitIp != null
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Service slot — ALWAYS present, so the ring never moves when the IP appears/clears.
        Box(modifier = Modifier.height(26.dp), contentAlignment = Alignment.BottomCenter) {
            AnimatedVisibility(visible = live, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Lan, null, tint = C.subtle, modifier = Modifier.size(12.dp))
                    Spacer(Modifier.width(5.dp))
                    // The fallback text can still appear while the line animates out. During that
                    // exit animation the content stays composed with exitIp already null.
                    T(exitIp ?: "Подключаем…", 12.sp, FontWeight.Medium, C.sub)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Box(modifier = Modifier.size(226.dp), contentAlignment = Alignment.Center) {
            OrbitalRing(progress = ring, modifier = Modifier.size(226.dp))
            // Minutes are not padded and seconds are padded to two digits, so 125 seconds becomes
            // "2:05" and 3600 becomes "60:00". When not connected the tag is "00:00" whatever
            // secondsLeft holds.
            val buttonTag = if (!live) "00:00" else "${secondsLeft / 60}:${"%02d".format(secondsLeft % 60)}"
            // PlayButton receives this same source, so pressing the button also drives the scale
            // animation below.
            val pressed = remember { MutableInteractionSource() }
            val pressedNow by pressed.collectIsPressedAsState()
            // The button shrinks to 94% while held and springs back with a slight bounce when
            // released.
            val s by animateFloatAsState(
                targetValue = if (pressedNow) 0.94f else 1f,
                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
                label = "s"
            )
            // Scaling in graphicsLayer changes only the drawing, not the measured 164dp size, so
            // the ring and the chip below do not shift during the press.
            Box(
                modifier = Modifier
                    .size(164.dp)
                    .graphicsLayer { scaleX = s; scaleY = s }
                    .scalePressFeedback(pressed),
                contentAlignment = Alignment.Center
            ) {
                PlayButton(
                    playing = playing, accent = C.ringBright,
                    modifier = Modifier.fillMaxSize(),
                    onClick = onTogglePlay,
                    interactionSource = pressed,
                    tag = buttonTag
                )
            }
        }
        Spacer(Modifier.height(2.dp))
        // Server chip beneath the play button; tapping it opens routing.
        val chipPress = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier.scalePressFeedback(chipPress).clickable(
                interactionSource = chipPress,
                indication = LocalIndication.current,
                onClick = onOpenRouting
            ),
            contentAlignment = Alignment.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Public, null, tint = C.subtle, modifier = Modifier.size(12.dp))
                Spacer(Modifier.width(5.dp))
                T(serverName, 12.sp, FontWeight.Medium, C.sub)
            }
        }
    }
}

@Composable
private fun SideButton(vector: ImageVector, label: String, active: Boolean, running: Boolean, onClick: () -> Unit) {
    Column(modifier = Modifier.width(66.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The icon spins only while its action is active and the client is running.
        val spin = if (active && running) rememberInfiniteTransition("spin").animateFloat(
            initialValue = 0f, targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)), label = "a"
        ).value else 0f
        Box(modifier = Modifier.size(40.dp).glassBox(CircleShape).tap(onClick), contentAlignment = Alignment.Center) {
            Icon(vector, label, tint = if (active) C.peach else C.icon,
                modifier = Modifier.size(19.dp)
                    .then(if (spin != 0f) Modifier.graphicsLayer { rotationZ = spin } else Modifier))
        }
        Spacer(Modifier.height(4.dp))
        T(label, 9.sp, FontWeight.Medium, C.sub)
    }
}

// Sync sits left, ping right; both side columns are 66dp wide (a spacer stands in when
// the buttons are hidden), so the status block stays in the middle.
@Composable
private fun StatusBlock(ui: HomeUi, online: Boolean, secure: Boolean, running: Boolean, onSync: () -> Unit, onPing: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The side buttons appear only when mode is 0; any other mode shows the 66dp spacers
        // instead.
        if (ui.mode == 0) SideButton(Icons.Outlined.Sync, "Подписка", ui.refreshing, running, onSync)
        else Spacer(Modifier.width(66.dp))
        // The weighted box takes whatever width is left after the 12dp padding on each side and
        // the two 66dp side columns.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            StatusCenter(ui, online, secure, running)
        }
        if (ui.mode == 0) SideButton(Icons.Outlined.Bolt, "Пинг", ui.pinging, running, onPing)
        else Spacer(Modifier.width(66.dp))
    }
}
