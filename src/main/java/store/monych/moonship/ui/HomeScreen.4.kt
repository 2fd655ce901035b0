/*
 * Draws the centre status block of the home screen: a coloured dot, a headline, and a second line
 * that depends on state. The headline is chosen from ui.mode, ui.picking, busy and the VPN status.
 * While picking, the second line shows checked/total progress. When connected, it shows the active
 * server line, an elapsed timer counted from ui.since, and any error. Otherwise it shows the error
 * or a hint. The timer only advances while glow is true.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import store.monych.moonship.vpn.VpnStatus

@Composable
private fun StatusCenter(ui: HomeUi, connected: Boolean, busy: Boolean, glow: Boolean) {
    Column(
        Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The dot takes C.orange when connected or while picking, and a fixed grey-blue otherwise.
        val dot = if (connected || ui.picking) C.orange else Color(0xFF7D8AA6)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The outer ring is the dot colour at 22% alpha; only the inner 9dp dot gets the
            // shadow glow, and only when connected.
            Box(
                Modifier
                    .size(15.dp)
                    .clip(CircleShape)
                    .background(dot.copy(alpha = 0.22f)),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    Modifier
                        .size(9.dp)
                        .then(if (connected) Modifier.shadow(6.dp, CircleShape, ambientColor = dot, spotColor = dot) else Modifier)
                        .clip(CircleShape)
                        .background(dot)
                )
            }
            Spacer(Modifier.width(9.dp))
            T(
                when {
                    // Branch order matters: every mode 1 case is tested first, so in that mode the
                    // CONNECTING and STOPPING texts never appear, and picking outranks connected,
                    // which outranks busy.
                    ui.mode == 1 && ui.picking -> "Подбираем вариант…"
                    ui.mode == 1 && connected -> "Обход включён"
                    ui.mode == 1 && busy -> "Запускаем…"
                    ui.mode == 1 -> "Без VPN"
                    // Outside mode 1, the status checks come before connected, so a tunnel that is
                    // stopping shows the disconnecting text even if connected is still true.
                    ui.status == VpnStatus.CONNECTING -> "Подключаемся…"
                    ui.status == VpnStatus.STOPPING -> "Отключаемся…"
                    connected -> "Подключено"
                    else -> "Не подключено"
                },
                21.sp, FontWeight.ExtraBold,
            )
        }
        Spacer(Modifier.height(4.dp))
        if (ui.picking) {
            T("Проверено ${ui.checked} из ${ui.total}", 11.sp, FontWeight.Medium, C.sub)
        } else if (connected) {
            // A null result from activeServerLine skips the server line entirely.
            activeServerLine(ui)?.let {
                T(it, 11.5.sp, FontWeight.SemiBold, C.light, nowrap = true)
            }
            Spacer(Modifier.height(2.dp))
            // Remembered so the clock value survives recomposition; it starts at the time of first
            // composition.
            var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
            if (glow) {
                // The effect starts once while glow is true; when glow turns false it leaves
                // composition, its loop is cancelled, and the timer freezes at its last value.
                LaunchedEffect(Unit) {
                    while (true) {
                        now = System.currentTimeMillis()
                        delay(1000)
                    }
                }
            }
            // Negative differences (since in the future) show as zero. For example, 3,725,000 ms
            // gives sec 3725 and the text 01:02:05. Hours are not wrapped, so 100 hours prints
            // 100:00:00.
            val sec = ((now - ui.since) / 1000).coerceAtLeast(0)
            val time = "%02d:%02d:%02d".format(sec / 3600, (sec / 60) % 60, sec % 60)
            T(time, 10.sp, FontWeight.SemiBold, C.sub)
            if (ui.error != null) {
                T(
                    ui.error, 10.sp, FontWeight.Medium, C.peach,
                    modifier = Modifier.padding(horizontal = 4.dp).padding(top = 3.dp),
                    nowrap = true,
                )
            }
        } else {
            // An error outranks busy and the tap hints, and only an error switches the colour to
            // C.red.
            T(
                when {
                    ui.error != null -> ui.error
                    busy -> "Секунду…"
                    ui.mode == 1 -> "Нажмите на Землю, чтобы включить обход"
                    else -> "Нажмите на Землю, чтобы подключиться"
                },
                11.sp, FontWeight.Medium,
                color = if (ui.error != null) C.red else C.sub,
                modifier = Modifier.padding(horizontal = 24.dp),
                nowrap = true,
            )
        }
    }
}
