/*
 * Builds lazy-list content from state the caller owns: the expanded country name is read through
 * expanded and changed only through setExpanded, and node selection goes out through onSelect. A
 * columns value of 1 or less gives a plain list, and anything higher gives a chunked grid.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import store.monych.moonship.data.AppState
import store.monych.moonship.data.Country
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.shadow
import kotlinx.coroutines.delay
import store.monych.moonship.vpn.VpnStatus
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.border
import androidx.compose.material.icons.outlined.Check
import store.monych.moonship.data.Node

// Adds the server list to a lazy list: the header row, the countries as a single column
// or as a grid with the auto entry in the first cell, and the empty-state item.
fun LazyListScope.serverItems(
    ui: HomeUi, countries: List<Country>, expanded: String?, setExpanded: (String?) -> Unit, columns: Int, onSelect: (String) -> Unit
) {

    item {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 6.dp), verticalAlignment = Alignment.Top) {
            T("Серверы", 10.sp, FontWeight.SemiBold, C.sub)
            Spacer(Modifier.weight(1f))
            T("${countries.size} ${plural(countries.size, "страна", "страны", "стран")}", 10.sp, FontWeight.SemiBold, C.sub)
        }
    }
    if (columns <= 1) {
        item { AutoRow(ui, Modifier.padding(horizontal = 16.dp), false, onSelect) }
        // Country names are the item keys, so they must be unique; the lazy list rejects duplicate
        // keys.
        items(countries, key = { it.name }) { c ->
            Column(Modifier.padding(horizontal = 16.dp).padding(top = 7.dp)) {
                CountryRow(ui, c, expanded, setExpanded, Modifier)
                CountryNodes(ui, c, expanded == c.name, onSelect)
            }
        }
    } else {
        // Null marks the auto entry so it fills the first grid cell. For example, four countries
        // with 3 columns gives [null, A, B] and [C, D].
        val rows = (listOf<Country?>(null) + countries).chunked(columns)
        // The first row begins with null and is keyed "auto". Every other row is keyed by its
        // first country's name.
        itemsIndexed(rows, key = { _: Int, row: List<Country?> -> row.first()?.name ?: "auto" }) { i: Int, row: List<Country?> ->
            Column(Modifier.padding(horizontal = 16.dp).padding(top = if (i == 0) 0.dp else 10.dp)) {
                // The row's minimum intrinsic height, together with fillMaxHeight on each cell,
                // makes all cells in a row as tall as the tallest one.
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { c -> if (c == null) AutoRow(ui, Modifier.weight(1f).fillMaxHeight(), true, onSelect) else CountryRow(ui, c, expanded, setExpanded, Modifier.weight(1f).fillMaxHeight()) }
                    // Each empty slot gets a weighted spacer, so with [C, D] at 3 columns C and D
                    // each keep a third of the width.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
                // Only the expanded country in this row shows its nodes, drawn under the whole
                // row.
                row.firstOrNull { it != null && it.name == expanded }?.let { c ->
                    CountryNodes(ui, c, true, onSelect, Modifier.padding(top = 4.dp))
                }
            }
        }
    }
    // In grid mode the auto cell still shows above this item, because chunking [null] gives one
    // row.
    if (countries.isEmpty()) item { EmptyState(limited = AppState.info.value?.let { it.expire in 1..System.currentTimeMillis() / 1000 || it.total in 1..it.upload + it.download } == true, hasServers = ui.nodes.isNotEmpty()) }
}

/*
 * Builds the rows of a server picker: an automatic option, one row per country, and a list of that
 * country's servers that animates open and closed. Every row reports taps through one onSelect
 * callback. It gets "auto", a country name to expand, null to collapse, or a server tag. The
 * caller's expandedName decides which country is open, while ui.selected holds the chosen server
 * or "auto".
 */
@Composable
private fun AutoRow(ui: HomeUi, modifier: Modifier, compact: Boolean, onSelect: (String) -> Unit) {
    // The auto row shows the lowest known ping among all entries, so pings {a: 40, b: null, c: 25}
    // give 25; with no pings it stays null.
    val ping = ui.pings.values.filterNotNull().minOrNull()
    ServerRow(
        modifier,
        highlighted = ui.selected == "auto",
        icon = {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(11.dp))
                    .background(if (C.isLight) Color(0xFFE5E5F5) else Color(0xFF23233E)),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Outlined.Bolt, null, tint = C.orangeText, modifier = Modifier.size(18.dp)) }
        },
        title = if (compact) "Авто" else "Авто — самый быстрый",
        sub = if (compact) "Лучший пинг" else "Подберём сервер с лучшим пингом",
        ping = ping, trailingIcon = null,
        onClick = { onSelect("auto") }
    )
}

@Composable
private fun CountryRow(ui: HomeUi, country: Country, expandedName: String?, onSelect: (String?) -> Unit, modifier: Modifier) {
    // The open country is set by the caller, so tapping an open row sends null to close it and
    // tapping a closed one sends its name.
    val expanded = expandedName == country.name
    val childSelected = country.nodes.any { it.tag == ui.selected }
    // The country shows its best server ping from pingOf, skipping servers without one; null if
    // none has a ping.
    val ping = country.nodes.mapNotNull { pingOf(it, ui.pings, ui.nodes) }.minOrNull()
    ServerRow(
        modifier,
        // Highlight the country only while its selected server is hidden in the collapsed list
        highlighted = childSelected && !expanded,
        icon = { FlagCircle(country.flag) },
        title = country.name,
        sub = "${country.nodes.size} " + plural(country.nodes.size, "сервер", "сервера", "серверов"),
        ping = ping,
        trailingIcon = if (expanded) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
        onClick = { onSelect(if (expanded) null else country.name) }
    )
}

/**
 * As a ColumnScope extension, AnimatedVisibility uses the column variant, whose default transition
 * fades and expands vertically.
 */
@Composable
private fun ColumnScope.CountryNodes(ui: HomeUi, country: Country, visible: Boolean, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    AnimatedVisibility(visible = visible, modifier = modifier) {
        Column(
            modifier = Modifier.padding(horizontal = 9.dp).fillMaxWidth()
                .clip(RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp))
                .background(if (C.isLight) Color(0xFFF4F7FC) else Color(0x8C0A1226))
                .padding(5.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            for (node in country.nodes) {
                // A server row is marked selected when its tag equals ui.selected, and a tap
                // passes that tag to onSelect.
                SubRow(node, node.tag == ui.selected, pingOf(node, ui.pings, ui.nodes)) { onSelect(node.tag) }
            }
        }
    }
}

/*
 * Lays out the home screen's center: a hero stack (exit IP line, orbital ring with play button and
 * countdown, server chip) and a status row with optional sync and ping buttons on either side. All
 * state arrives as parameters and user actions leave through the lambdas, so these composables
 * hold only press and animation state of their own. In the hero, one interaction source per
 * control drives both its press-scale animation and its click handling.
 */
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
            androidx.compose.animation.AnimatedVisibility(visible = live, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Lan, null, tint = C.sub, modifier = Modifier.size(12.dp))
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
            val scale by animateFloatAsState(
                targetValue = if (pressedNow) 0.94f else 1f,
                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
                label = "s"
            )
            // Scaling in graphicsLayer changes only the drawing, not the measured 164dp size, so
            // the ring and the chip below do not shift during the press.
            Box(
                modifier = Modifier
                    .size(164.dp)
                    .graphicsLayer { scaleX = scale; scaleY = scale }
                    .scalePressFeedback(pressed),
                contentAlignment = Alignment.Center
            ) {
                PlayButton(
                    playing = playing, accent = C.orange,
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
                Icon(Icons.Outlined.Public, null, tint = C.sub, modifier = Modifier.size(12.dp))
                Spacer(Modifier.width(5.dp))
                T(serverName, 12.sp, FontWeight.Medium, C.sub)
            }
        }
    }
}

/** A thin ring with an arc over progress (0..1) of its circle. */
@Composable
private fun OrbitalRing(progress: Float, modifier: Modifier) {
    val track = C.track
    val accent = C.orange
    androidx.compose.foundation.Canvas(modifier) {
        val w = 3.dp.toPx()
        val r = size.minDimension / 2 - w
        drawCircle(track, r, style = androidx.compose.ui.graphics.drawscope.Stroke(w))
        drawArc(accent, -90f, 360f * progress.coerceIn(0f, 1f), false, Offset(center.x - r, center.y - r),
            androidx.compose.ui.geometry.Size(r * 2, r * 2), style = androidx.compose.ui.graphics.drawscope.Stroke(w))
    }
}

/** The round play/stop button with the tag (time) under its icon. */
@Composable
private fun PlayButton(playing: Boolean, accent: Color, modifier: Modifier, onClick: () -> Unit, interactionSource: MutableInteractionSource, tag: String) {
    Column(
        modifier.clip(CircleShape).background(if (playing) accent else C.track)
            .clickable(interactionSource = interactionSource, indication = LocalIndication.current, onClick = onClick),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(if (playing) Icons.Outlined.Stop else Icons.Outlined.PlayArrow, null, Modifier.size(48.dp), tint = if (playing) C.orangeText else C.text)
        T(tag, 14.sp, FontWeight.Bold, if (playing) C.orangeText else C.text)
    }
}

/** Shrinks the element slightly while source is pressed. */
@Composable
private fun Modifier.scalePressFeedback(source: MutableInteractionSource): Modifier {
    val pressed by source.collectIsPressedAsState()
    return graphicsLayer { val scale = if (pressed) 0.96f else 1f; scaleX = scale; scaleY = scale }
}

/** Why the server list is empty: an ended subscription, or no servers in it. */
@Composable
private fun EmptyState(limited: Boolean, hasServers: Boolean) = T(
    if (limited) "Подписка закончилась — продлите её во вкладке «Тарифы»"
    else if (!hasServers) "Серверов пока нет — обновите подписку" else "Нет серверов",
    12.sp, FontWeight.Medium, C.sub, Modifier.fillMaxWidth().padding(24.dp), center = true,
)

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
private fun StatusBlock(ui: HomeUi, connected: Boolean, busy: Boolean, running: Boolean, onSync: () -> Unit, onPing: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The side buttons appear only when mode is 0; any other mode shows the 66dp spacers
        // instead.
        if (ui.mode == 0) SideButton(Icons.Outlined.Sync, "Подписка", ui.refreshing, running, onSync)
        else Spacer(Modifier.width(66.dp))
        // The weighted box takes whatever width is left after the 12dp padding on each side and
        // the two 66dp side columns.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            StatusCenter(ui, connected, busy, running)
        }
        if (ui.mode == 0) SideButton(Icons.Outlined.Bolt, "Пинг", ui.pinging, running, onPing)
        else Spacer(Modifier.width(66.dp))
    }
}

/*
 * Draws the centre status block of the home screen: a coloured dot, a headline, and a second line
 * that depends on state. The headline is chosen from ui.mode, ui.picking, busy and the VPN status.
 * While picking, the second line shows checked/total progress. When connected, it shows the active
 * server line, an elapsed timer counted from ui.since, and any error. Otherwise it shows the error
 * or a hint. The timer only advances while glow is true.
 */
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
            // C.Red.
            T(
                when {
                    ui.error != null -> ui.error
                    busy -> "Секунду…"
                    ui.mode == 1 -> "Нажмите на Землю, чтобы включить обход"
                    else -> "Нажмите на Землю, чтобы подключиться"
                },
                11.sp, FontWeight.Medium,
                color = if (ui.error != null) C.Red else C.sub,
                modifier = Modifier.padding(horizontal = 24.dp),
                nowrap = true,
            )
        }
    }
}

/*
 * Builds the home screen's focusable globe control and a server list row. globeButton chains a
 * test tag, a focus requester, the focus glow and a click handler with no ripple, so the glow and
 * scale are the only feedback. globeSoftFocus keeps its focus flag in local state, which drives
 * both the animated scale and the drawn glow. ServerRow arranges an icon, two text lines, ping
 * info and an optional trailing icon in a rounded card.
 */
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

/*
 * Renders a selectable row for a Node and provides a helper that picks a word form from a count. A
 * selected row gets a filled, bordered rounded card, an orange dot and a trailing check badge; an
 * unselected row stays plain.
 */
@Composable
private fun SubRow(node: Node, selected: Boolean, ping: Int?, onClick: () -> Unit) {
    // The clip comes before the background so the fill stays inside the 11dp corners; an
    // unselected row uses an empty Modifier, so it gets no fill or border.
    val shape = RoundedCornerShape(11.dp); Row(Modifier.fillMaxWidth().clip(shape).then(if (selected) Modifier.background(C.cardSel).border(1.dp, C.orangeBorder, shape) else Modifier).tap(shape, onClick).padding(horizontal = 9.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(if (selected) C.orange else Color(0xFF6F7F9E))); Spacer(Modifier.width(9.dp))
        // The weighted Column takes the leftover width, which pushes the ping info and check badge
        // to the right edge.
        Column(Modifier.weight(1f)) { T(node.label, 12.sp, FontWeight.Bold); T(node.kind, 9.sp, FontWeight.Medium, C.sub) }; PingInfo(ping); if (selected) { Spacer(Modifier.width(8.dp)); Box(Modifier.size(17.dp).clip(CircleShape).background(C.Orange), Alignment.Center) { Icon(Icons.Outlined.Check, null, Modifier.size(12.dp), C.orangeText) } }
    }
}

/**
 * The 11..14 check runs first, so 12 gives many and 22 gives few; 21 gives one. Because Kotlin's %
 * keeps the sign, -1 gives many.
 */
fun plural(n: Int, one: String, few: String, many: String): String { val m10 = n % 10; val m100 = n % 100; return if (m100 in 11..14) many else when(m10){1->one;in 2..4->few;else->many} }
