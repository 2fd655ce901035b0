/*
 * Builds several feature screens and helpers: opening web links, a back-button header, a theme
 * picker, a device list with disconnect, an app-update banner and dialog, a payment dialog, and
 * the start of a checkout. DevicesScreen holds the screen state in remembered variables. It
 * fetches DevicesInfo on the IO dispatcher and shows one of three views: loading, error or list.
 * DevicesList and ThemePicker hold no state; they report taps back through callbacks. The update
 * and payment dialogs wrap unshown content composables and decide when a dismiss request is
 * honoured.
 */
package store.monych.moonship.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.LaptopWindows
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.TabletAndroid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import store.monych.moonship.data.CheckoutApi
import store.monych.moonship.data.Device
import store.monych.moonship.data.DevicesApi
import store.monych.moonship.data.DevicesInfo
import store.monych.moonship.data.Services
import store.monych.moonship.data.Updater
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// True when some activity can open a web link.
fun hasBrowser(ctx: Context): Boolean = runCatching {
    // resolveActivity returns null when no installed activity handles the view intent, and
    // runCatching turns any exception from the package manager into false.
    Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")).resolveActivity(ctx.packageManager) != null
}.getOrDefault(false)

/**
 * Returns true only if startActivity did not throw. A missing handler or a bad URL makes it return
 * false instead of crashing. FLAG_ACTIVITY_NEW_TASK is required when the context is not an
 * Activity.
 */
fun openUrl(ctx: Context, url: String): Boolean = runCatching {
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
}.getOrDefault(false)

/**
 * Emits two siblings, the back-button row and then PageTitle, so their placement depends on the
 * layout of the caller.
 */
@Composable
fun SubHeader(title: String, onBack: () -> Unit) {
    Row(
        Modifier
            .statusBarsPadding()
            .height(52.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(32.dp)
                .glassBox(CircleShape)
                .tap(onBack),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, Modifier.size(17.dp), tint = C.icon)
        }
    }
    PageTitle(title)
}

/**
 * On wide screens every palette goes in one row; otherwise palettes are chunked by three. With
 * seven palettes that gives rows of 3, 3 and 1, and because each swatch has weight(1f), the lone
 * swatch in the last row stretches to full width.
 */
@Composable
fun ThemePicker(selected: String, onSelect: (String) -> Unit) {
    val rows: List<List<Palette>> =
        if (widthClass() == WidthClass.Wide) listOf(Themes.ALL) else Themes.ALL.chunked(3)
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (row in rows) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                for (p in row) {
                    // Selection is matched by palette key, and a tap reports only the key, so the
                    // caller owns the selected value.
                    ThemeSwatch(p, p.key == selected, Modifier.weight(1f)) { onSelect(p.key) }
                }
            }
        }
    }
}

/**
 * Draws the preview in the palette's own colours rather than the current theme. A selected swatch
 * gets a 2dp border in selBorder; otherwise it gets 1dp in cardBorder. The clip comes before the
 * background so the fill follows the rounded shape. The padding is last, so the whole card,
 * padding included, is tappable.
 */
@Composable
fun ThemeSwatch(p: Palette, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier
            .clip(shape)
            .background(p.bg)
            .border(if (selected) 2.dp else 1.dp, if (selected) p.selBorder else p.cardBorder, shape)
            .testTag("theme_${p.key}")
            .tap(shape, onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Three stacked circles: a 34dp translucent glow, a 24dp sphere with a rim, and a 9dp dot
        // shifted up and right. The dot reads land[0], so a palette needs at least one land
        // colour.
        Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) {
            Box(Modifier.size(34.dp).clip(CircleShape).background(Brush.radialGradient(listOf(p.glow.copy(alpha = 0.45f), Color.Transparent))))
            Box(Modifier.size(24.dp).clip(CircleShape).background(Brush.radialGradient(p.sphere)).border(1.dp, p.rim, CircleShape))
            Box(Modifier.size(9.dp).offset(3.dp, (-2).dp).clip(CircleShape).background(p.land[0]))
        }
        Spacer(Modifier.height(6.dp))
        // Each accent entry is a pair, and only its second element feeds the horizontal gradient
        // of the bar.
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(99.dp)).background(Brush.horizontalGradient(p.accent.map { it.second })))
        Spacer(Modifier.height(6.dp))
        T(p.title, size = 10.sp, weight = FontWeight.ExtraBold, color = p.text, center = true)
        if (selected) {
            Icon(Icons.Outlined.Check, null, Modifier.size(12.dp), tint = p.accentSolid)
        }
    }
}

/**
 * Matching is exact and case-sensitive; any other string, including an empty one, gets the generic
 * devices icon.
 */
fun kindIcon(kind: String): ImageVector = when (kind) {
    "laptop" -> Icons.Outlined.LaptopWindows
    "tablet" -> Icons.Outlined.TabletAndroid
    "phone" -> Icons.Outlined.PhoneAndroid
    else -> Icons.Outlined.Devices
}

/**
 * With an initial value, or with autoLoad false, no fetch starts. If initial is null and autoLoad
 * is false, none of the three branches matches and only the header is shown.
 */
@Composable
fun DevicesScreen(onBack: () -> Unit, initial: DevicesInfo? = null, autoLoad: Boolean = true) {
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    var info by remember { mutableStateOf(initial) }
    // The spinner starts on only when a fetch will actually be launched below.
    var loading by remember { mutableStateOf(initial == null && autoLoad) }
    var error by remember { mutableStateOf<String?>(null) }
    var pending by remember { mutableStateOf<Device?>(null) }

    // Loading is set and the error cleared before launching, so the error view is replaced by the
    // spinner at once. On failure the old info is kept, but the error branch still wins because it
    // is checked before info.
    fun reload() {
        loading = true; error = null
        scope.launch {
            // runCatching runs inside the IO context, so a throwing fetch becomes a failed Result
            // instead of cancelling the scope. The state writes after it run back on the scope's
            // own context.
            val r = withContext(Dispatchers.IO) { runCatching { fetchDevices() } }
            loading = false
            r.onSuccess { info = it }
            r.onFailure { error = DevicesApi.errorText(it) }
        }
    }

    if (autoLoad && initial == null) {
        // LaunchedEffect keyed on Unit fires once when this enters composition, not on each
        // recomposition.
        LaunchedEffect(Unit) { reload() }
    }
    // System back calls the same onBack as the header button.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = bottomPad()), horizontalAlignment = Alignment.Start) {
        Constrained {
            SubHeader("Моё устройство", onBack)
            // Branch order matters: loading hides everything else, and an error hides stale info.
            when {
                loading -> {
                    Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(Modifier.cardBox(RoundedCornerShape(17.dp), false).padding(14.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(color = C.orange, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(10.dp))
                            T("Загружаем устройства…", color = C.sub, size = 11.sp, weight = FontWeight.SemiBold)
                        }
                    }
                }
                error != null -> Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    T(error!!, color = C.Red, size = 10.sp, weight = FontWeight.SemiBold, center = true, modifier = Modifier.fillMaxWidth())
                    // Retry reruns the same reload, clearing the error first.
                    CapsulePrimary("Повторить") { reload() }
                }
                info != null -> Column {
                    // info!! is reached only inside the branch that just checked info != null.
                    // Tapping disconnect only stores the device; nothing is sent until the dialog
                    // is confirmed.
                    DevicesList(info!!) { pending = it }
                }
            }
        }
    }

    // A non-null pending shows the confirmation. Both dismiss and confirm clear it, so the dialog
    // closes before the network call finishes.
    pending?.let { d ->
        ConfirmDialog(
            title = "Отключить устройство?",
            message = if (d.isCurrent) "Это устройство будет отключено от подписки. При следующем обновлении подписки оно снова займёт место в лимите."
            else "«${d.name}» потеряет доступ к подписке и освободит место. Отключать можно не больше 5 раз в час.",
            okLabel = "Отключить",
            onDismiss = { pending = null },
            onConfirm = {
                pending = null
                scope.launch {
                    // disconnectDevice returning null counts as success; any other result is
                    // passed to toast, and the list stays as it was.
                    when (val out = disconnectDevice(d)) {
                        // The list is rebuilt locally with no refetch: the removed device and
                        // every not-allowed device are dropped. The count remaining, the text
                        // remaining/limit and the flag remaining > limit are recomputed. Example:
                        // limit 3, three allowed devices plus one denied, disconnect an allowed
                        // one. That gives remaining = 2, usage "2/3", not over limit, and two rows
                        // shown. If info was null it stays null.
                        null -> info = info?.let { inf ->
                            val remaining = inf.devices.count { it.allowed && it.id != d.id }
                            inf.copy(count = remaining, used = remaining, overLimit = remaining > inf.limit, devices = inf.devices.filter { it.id != d.id && it.allowed })
                        }
                        else -> toast(out)
                    }
                }
            }
        )
    }
}

fun fetchDevices(): DevicesInfo = Services.devicesApi().list()

/** Disconnects one device: null on success, else the error text for a toast. */
suspend fun disconnectDevice(d: Device): String? = withContext(Dispatchers.IO) {
    runCatching { Services.devicesApi().disconnect(d.id) }.exceptionOrNull()?.let { DevicesApi.errorText(it) }
}

/**
 * Shows the usage text (red when over limit), a warning, and a fill bar, then one row per device.
 * Tapping Disconnect only calls back with the device.
 */
@Composable
fun DevicesList(inf: DevicesInfo, onDisconnect: (Device) -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp).padding(top = 6.dp).fillMaxWidth().cardBox(RoundedCornerShape(17.dp)).padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            T("ПОДКЛЮЧЕНО", size = 10.sp, weight = FontWeight.Bold, color = C.sub)
            Spacer(Modifier.weight(1f))
            T(inf.usage, size = 16.sp, weight = FontWeight.ExtraBold, color = if (inf.overLimit) C.Red else C.text, modifier = Modifier.testTag("devicesUsage"))
        }
        if (inf.overLimit) {
            T("Устройств больше, чем разрешено: лишние не подключатся, пока вы не отключите какое-нибудь.", size = 10.sp, weight = FontWeight.SemiBold, color = C.peach, lineHeight = 14.sp)
        }
        Spacer(Modifier.height(8.dp))
        // The ratio is clamped to 0..1, and a limit of zero or less gives an empty bar. Example:
        // used 5, limit 3 gives 1.67, clamped to a full bar; used 2, limit 3 fills two thirds.
        val pct = if (inf.limit > 0) (inf.used.toFloat() / inf.limit).coerceIn(0f, 1f) else 0f
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(99.dp)).background(C.track)) {
            Box(Modifier.fillMaxWidth(pct).fillMaxHeight().clip(RoundedCornerShape(99.dp)).background(C.orange))
        }

        GroupBox("Устройства") {
            inf.devices.forEachIndexed { idx, d ->
                if (idx > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(C.glass).border(1.dp, C.glassBorder, RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) {
                        // Devices not allowed by the limit get a red icon and red meta text.
                        Icon(kindIcon(d.kind), null, Modifier.size(16.dp), tint = if (d.allowed) C.icon else C.Red)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            T(d.name, size = 13.sp, weight = FontWeight.Bold)
                            if (d.isCurrent) {
                                Spacer(Modifier.width(6.dp))
                                Box(Modifier.clip(RoundedCornerShape(99.dp)).background(C.cardSel).border(1.dp, C.orangeBorder, RoundedCornerShape(99.dp)).padding(horizontal = 6.dp, vertical = 1.dp)) {
                                    T("Это устройство", size = 9.sp, weight = FontWeight.ExtraBold, color = C.orange)
                                }
                            }
                        }
                        // The last-seen part appears only for a non-blank value, and the denial
                        // note only for devices not allowed. A device with both gets "last seen ·
                        // note"; one with neither gets no meta line at all.
                        val parts = listOfNotNull(
                            d.lastSeen.takeIf { it.isNotBlank() }?.let { "был в сети: ${shortDate(it)}" },
                            if (!d.allowed) "не допущено — лимит устройств" else null
                        )
                        val meta = parts.joinToString(" · ")
                        if (meta.isNotEmpty()) {
                            T(meta, size = 10.sp, weight = FontWeight.Medium, color = if (d.allowed) C.sub else C.Red)
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    // The testTag carries the device id, so each button can be found individually.
                    // The confirmation lives in DevicesScreen, not here.
                    Box(Modifier.height(30.dp).clip(RoundedCornerShape(99.dp)).background(C.track).border(1.dp, C.glassBorder, RoundedCornerShape(99.dp)).testTag("disconnect_${d.id}").tap(RoundedCornerShape(99.dp)) { onDisconnect(d) }.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                        T("Отключить", size = 11.sp, weight = FontWeight.ExtraBold, color = C.Red)
                    }
                }
            }
        }
    }
}

// Local date/time for an ISO timestamp; falls back to the raw "yyyy-MM-dd HH:mm" prefix.
fun shortDate(iso: String): String = runCatching {
    // OffsetDateTime.parse needs an explicit offset; input without one throws and falls to the
    // fallback. The fallback keeps at most 16 characters and swaps 'T' for a space, and shorter
    // strings come back whole. A parsed value is shown in the device's current zone.
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()).format(OffsetDateTime.parse(iso).toInstant())
}.getOrElse { iso.take(16).replace('T', ' ') }

// ── APP UPDATE ────────────────────────────────────────────────────────────

@Composable
fun UpdateBanner(m: Updater.Manifest, modifier: Modifier = Modifier, onOpen: () -> Unit, onClose: () -> Unit) {
    // The same shape is used for the card and its tap area, so the tap feedback follows the
    // rounded corners.
    val shape = RoundedCornerShape(16.dp)
    // The first padding is an outer margin around the card. The last one insets the content inside
    // the tappable area.
    Row(
        modifier.padding(horizontal = 16.dp).fillMaxWidth().cardBox(shape, selected = true).tap(shape) { onOpen() }.padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Outlined.SystemUpdate, null, Modifier.size(18.dp), tint = C.orange)
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            T("Доступна версия ${m.version}", size = 13.sp, weight = FontWeight.ExtraBold)
            T("Нажмите, чтобы обновить", color = C.sub, size = 10.sp, weight = FontWeight.Medium)
        }
        // The close button has its own tap handler calling onClose, separate from the card's
        // onOpen.
        Box(Modifier.size(28.dp).tap(CircleShape) { onClose() }, contentAlignment = Alignment.Center) {
            Icon(Icons.Outlined.Close, null, Modifier.size(16.dp), tint = C.sub)
        }
    }
}

/**
 * mandatory is true only for an Available state carrying the flag; every other state can be
 * dismissed. For a mandatory update, back press and outside click are disabled in
 * DialogProperties, and onDismissRequest also ignores the request. The flag is passed on so the
 * content can change its own controls.
 */
@Composable
fun UpdateDialog(state: Services.Upd, onDismiss: () -> Unit, onDownload: (Updater.Manifest) -> Unit, onInstall: (File) -> Unit) {
    // A mandatory update cannot be dismissed.
    val mandatory = state is Services.Upd.Available && state.mandatory
    Dialog(onDismissRequest = { if (!mandatory) onDismiss() }, properties = DialogProperties(dismissOnBackPress = !mandatory, dismissOnClickOutside = !mandatory)) {
        DialogCard {
            UpdateDialogContent(state, mandatory, onDownload, onInstall, onDismiss)
        }
    }
}

/**
 * Only onDismissRequest is guarded. Back and outside clicks still raise the request but are
 * ignored while busy. Callbacks go to the content in the order onClose, onCancel, onReopen, which
 * differs from this parameter list, so keep them matched when editing.
 */
@Composable
fun PaymentDialog(state: Services.Pay, tv: Boolean, browser: Boolean, onReopen: (String) -> Unit, onCancel: () -> Unit, onClose: () -> Unit) {
    // The dialog stays open while a payment is being created or awaited.
    val busy = state is Services.Pay.Waiting || state is Services.Pay.Creating
    Dialog(onDismissRequest = { if (!busy) onClose() }) {
        DialogCard {
            PaymentDialogBody(state, tv, browser, onClose, onCancel, onReopen)(this)
        }
    }
}

/**
 * A null plan key means the tariff and period have no checkout plan. The user gets a toast and
 * nothing is started.
 */
fun startPayment(ctx: Context, t: Tariff, period: Int, toast: (String) -> Unit) {
    val key = CheckoutApi.planKey(t.gb, period)
    if (key == null) { toast("Этот тариф пока нельзя оплатить в приложении"); return }
    // Period 2 uses the package wording with just the GB amount; any other period uses the tariff
    // name plus GB, e.g. gb 50 with period 2 gives "Пакет 50 ГБ".
    val desc = if (period == 2) "Пакет ${t.gb} ГБ" else "${t.name} ${t.gb} ГБ"
    // The URL is opened only when some browser can handle it. Otherwise nothing opens here, and
    // openUrl's result is ignored.
    Services.startCheckout(key, desc) { url -> if (hasBrowser(ctx)) openUrl(ctx, url) }
}
