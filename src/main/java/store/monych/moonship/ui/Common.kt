/*
 * Shared Compose pieces for the app's screens: a header bar, headings, round badges, a ping
 * readout, settings cards with rows and a switch, and helpers for insets and width. LocalSideNav
 * defaults to false and is read only by bottomPad, so a screen without a provider above it
 * reserves room for a bottom bar. GroupBox and SettingRow work together: rows go inside a GroupBox
 * content lambda, and each row draws its own divider above itself, so the first row in a card
 * passes hideDivider to keep a line off the card's top edge.
 */
package store.monych.moonship.ui

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import store.monych.moonship.R
import store.monych.moonship.data.Node

val LocalSideNav = compositionLocalOf { false }

@Composable
fun rememberToast(): (String) -> Unit {
    val context = LocalContext.current
    // Keyed on context, so the returned lambda is the same instance across recompositions until
    // the context changes. Each call shows a short toast from that context.
    return remember(context) { { msg: String -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() } }
}

@Composable
fun TopHeader(onNotificationsClick: () -> Unit = {}) {
    // statusBarsPadding comes before height, so the total height is the status-bar inset plus
    // 52dp, not 52dp that includes the inset.
    Row(Modifier.fillMaxWidth().statusBarsPadding().height(52.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(R.drawable.moon),
            contentDescription = null,
            modifier = Modifier.size(30.dp).clip(CircleShape)
        )
        Spacer(Modifier.width(9.dp))
        T("Moonship", 16.sp, FontWeight.ExtraBold)
        // The weighted spacer takes all leftover width, which pushes the notification button to
        // the end edge.
        Spacer(Modifier.weight(1f))
        Box(
            modifier = Modifier
                .size(32.dp)
                .glassBox(CircleShape)
                .tap(onNotificationsClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Outlined.Notifications, null, Modifier.size(17.dp), tint = C.icon)
        }
    }
}

@Composable
fun PageTitle(text: String) {
    T(
        text, 22.sp, FontWeight.ExtraBold,
        modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp)
    )
}

@Composable
fun FlagCircle(flag: String, size: Int = 30) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(C.chip)
            .border(1.dp, Color(0x40FFFFFF), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // An empty flag string falls back to a globe icon instead of text.
        if (flag.isNotEmpty()) {
            // The text size scales with the badge, so the default 30 gives 28.5sp. The unbounded
            // wrap lets the glyph be larger than the box, and the earlier circle clip trims it.
            T(flag, (size * 0.95f).sp, modifier = Modifier.wrapContentSize(unbounded = true))
        } else {
            // The icon is 60% of the badge, so a badge of 30 gives an 18dp icon. BoltCircle uses
            // the same ratio.
            Icon(Icons.Outlined.Public, null, Modifier.size((size * 0.6f).dp), tint = C.sub)
        }
    }
}

@Composable
fun BoltCircle(size: Int = 30) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(C.glass)
            .border(1.2.dp, Color(0x73FFC878), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(Icons.Outlined.Bolt, null, Modifier.size((size * 0.6f).dp), tint = Color(0xFFFFC15A))
    }
}

@Composable
fun PingInfo(ping: Int?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null ping shows a dash, and 42 shows as "42" plus the unit suffix.
        T(
            ping?.let { "$it мс" } ?: "—",
            11.sp, FontWeight.Bold, color = C.light
        )
        Spacer(Modifier.width(8.dp))
        // pingLevel receives the raw value, including null.
        SignalBars(pingLevel(ping))
    }
}

fun pingOf(n: Node, pings: Map<String, Int?>, all: List<Node>): Int? {
    // The lookup is by tag, so a node without an entry gives null, which PingInfo shows as a dash.
    return pings[n.tag]
}

@Composable
fun GroupBox(title: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp).padding(top = 12.dp)) {
        if (title != null) {
            // Locale.ROOT keeps the uppercased title the same whatever the device language is.
            T(
                title.uppercase(Locale.ROOT), 10.sp, FontWeight.Bold,
                modifier = Modifier.padding(start = 6.dp, bottom = 6.dp),
                color = C.sub
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .cardBox(RoundedCornerShape(16.dp))
        ) { content() }
    }
}

@Composable
fun SettingRow(
    icon: ImageVector,
    title: String,
    subtitle: String = "",
    value: String = "",
    checked: Boolean = false,
    hideDivider: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    // The divider is drawn above the row, not below it, which is why hideDivider exists for the
    // first row in a card.
    if (!hideDivider) Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
    Row(
        Modifier.fillMaxWidth().tap(onClick).padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(27.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(if (checked) Brush.verticalGradient(listOf(Color(0xFF5A2A36), Color(0xFF2E1520))) else C.glass)
                .border(1.dp, if (checked) Color(0x4DFF8C8C) else C.glassBorder, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, Modifier.size(15.dp), tint = if (checked) C.Red else C.icon) }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            T(title, 13.sp, FontWeight.Bold, color = if (checked) C.Red else C.text)
            if (subtitle.isNotEmpty()) T(subtitle, 10.sp, FontWeight.Medium, color = C.sub)
        }
        if (value.isNotEmpty()) T(value, 11.sp, FontWeight.SemiBold, color = C.segText)
        // A trailing slot replaces the chevron. With no trailing slot, a checked row shows nothing
        // at its end.
        if (trailing != null) trailing()
        else if (!checked) Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), tint = C.sub)
    }
}

@Composable
fun Toggle(checked: Boolean) {
    Box(
        modifier = Modifier
            .width(36.dp)
            .height(21.dp)
            .clip(RoundedCornerShape(99.dp))
            .background(if (checked) C.Green else C.toggleOff)
            .padding(2.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Box(Modifier.size(17.dp).clip(CircleShape).background(Color.White))
    }
}

// Leaves room for the bottom navigation bar unless side navigation is shown.
@Composable fun bottomPad(): Dp = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() +
        (if (LocalSideNav.current) 16.dp else 61.dp + 20.dp)

@Composable
fun widthClass(): WidthClass {
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Checks run from widest down, so 700 gives Medium, 840 or more gives Wide, and under 600
    // gives Phone.
    return when {
        screenWidthDp >= 840 -> WidthClass.Wide
        screenWidthDp >= 600 -> WidthClass.Medium
        else -> WidthClass.Phone
    }
}

@Composable
fun ColumnScope.Constrained(maxWidth: Dp = 640.dp, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .align(Alignment.CenterHorizontally)
            .widthIn(max = maxWidth)
            .fillMaxWidth()
    ) { content() }
}

/**
 * Unlike bottomPad, this ignores LocalSideNav and always adds 24dp to the navigation-bar inset.
 */
@Composable fun navPad() = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 24.dp

/** A square QR code of text, size pixels wide, for the key and payment dialogs. */
fun qrBitmap(text: String, size: Int): Bitmap = BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, size, size)
