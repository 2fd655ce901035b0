/*
 * Renders an update prompt, for the caller's DialogCard, from a Services.Upd state passed in by the caller. It
 * takes the manifest from the Available, Downloading or Ready state and uses it for the title and
 * notes. Below them it shows one element chosen by the state. Buttons only invoke the given
 * callbacks and the dialog keeps no state of its own, so progress appears only when the caller
 * passes a new state.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.InstallMobile
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import store.monych.moonship.data.Services
import store.monych.moonship.data.Updater

/** Auto-update dialog. Shows details +
 *  progress / install, and a "later" option unless the update is mandatory. */
@Composable
fun UpdateDialogContent(
    state: Services.Upd,
    mandatory: Boolean,
    onDownload: (Updater.Manifest) -> Unit,
    onInstall: (File) -> Unit,
    onDismiss: () -> Unit,
) {
    // Failed and any other state carry no manifest, so the title loses its version and the notes
    // are hidden.
    val m: Updater.Manifest? = when (val st = state) {
        is Services.Upd.Available -> st.m
        is Services.Upd.Downloading -> st.m
        is Services.Upd.Ready -> st.m
        else -> null
    }
    T(
        m?.let { "Обновление ${it.version}" } ?: "Обновление",
        16.sp, FontWeight.ExtraBold,
    )
    Spacer(Modifier.height(6.dp))
    if (mandatory) {
        T(
            "Эта версия больше не поддерживается — обновитесь, чтобы VPN работал.",
            11.sp, FontWeight.SemiBold, color = C.peach, lineHeight = 15.sp,
        )
    }
    if (m != null && m.notes.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        // Notes are cut to their first 1200 characters; shorter text is shown whole.
        T(m.notes.take(1200), 11.sp, FontWeight.Medium, C.sub, lineHeight = 15.sp)
    }
    Spacer(Modifier.height(12.dp))

    when (val st = state) {
        is Services.Upd.Available -> {
            // Decimal megabytes with one digit, e.g. 2,345,678 bytes gives "2.3"; the default
            // locale picks the decimal separator.
            val mb = "%.1f".format(st.m.size / 1_000_000.0)
            SmallButton(
                "Скачать и установить ($mb МБ)",
                Icons.Outlined.Download, primary = true,
            ) { onDownload(st.m) }
        }
        is Services.Upd.Downloading -> {
            // Bytes done over total size, clamped to 0..1: 750,000 of 3,000,000 gives 0.25, a
            // quarter-width bar.
            val frac = (st.done.toFloat() / st.m.size.toFloat()).coerceIn(0f, 1f)
            Box(
                Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(99.dp))
                    .background(C.track),
            ) {
                // The inner box fills frac of the track's width, using the same rounded shape.
                Box(
                    Modifier.fillMaxWidth(frac).fillMaxHeight()
                        .clip(RoundedCornerShape(99.dp)).background(C.orange),
                )
            }
            Spacer(Modifier.height(6.dp))
            // toInt truncates, so 0.999 shows as 99%.
            T(
                "Загрузка… ${(frac * 100).toInt()}%",
                11.sp, FontWeight.SemiBold, C.sub,
            )
        }
        is Services.Upd.Ready -> {
            SmallButton(
                "Установить", Icons.Outlined.InstallMobile, primary = true,
            ) { onInstall(st.file) }
        }
        is Services.Upd.Failed -> {
            // Failed shows only its message here, with no retry button.
            T(st.msg, 11.sp, FontWeight.SemiBold, C.Red)
        }
        else -> {}
    }

    // A mandatory update has no dismiss button, so this dialog offers no way to close it.
    if (!mandatory) {
        Spacer(Modifier.height(9.dp))
        SmallButton("Позже", onClick = onDismiss)
    }
}
