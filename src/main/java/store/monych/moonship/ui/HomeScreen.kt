/*
 * Renders the home screen from a HomeUi snapshot and reports user actions back through callbacks.
 * HomeScreen works out which server the globe should point at and builds one globe lambda that
 * both layouts share. It then lays out the header, globe, status block and mode switch. Below
 * those it shows NoDpiBlock in mode 1 and the grouped server list in mode 0, either in two
 * side-by-side panes on wide screens or in one scrolling column. The only local state is which
 * country group is expanded, and HomeScreen hands it and its setter to serverItems.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import store.monych.moonship.data.Geo
import store.monych.moonship.data.groupCountries
import store.monych.moonship.vpn.VpnStatus
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Returns null unless connected. In mode 1 it shows the bypass label. Otherwise it looks up the
 * node by realTag, then falls back to activeTag unless that is "auto". For example, country "DE",
 * label "Frankfurt" and ping 42 give "DE · Frankfurt · 42 мс"; any null part is dropped by
 * listOfNotNull.
 */
fun activeServerLine(ui: HomeUi): String? {
    if (ui.status != VpnStatus.CONNECTED) return null
    if (ui.mode == 1) {
        // A strategyNum of zero or less gives the label without a number.
        return if (ui.strategyNum > 0) "Обход YouTube · #${ui.strategyNum}" else "Обход YouTube"
    }
    val node = ui.nodes.firstOrNull { it.tag == ui.realTag }
        ?: ui.nodes.firstOrNull { it.tag == ui.activeTag && ui.activeTag != "auto" }
    // Reached when no node matches either tag, for example in auto mode before realTag points at a
    // listed node.
    if (node == null) return "Авто · подбираем сервер…"
    // realPing is used only when the node was found by realTag; if realPing is null, the value
    // comes from the pings map instead.
    val ping = (if (node.tag == ui.realTag) ui.realPing else null) ?: ui.pings[node.tag]
    return listOfNotNull(node.country, node.label, ping?.let { "$it мс" }).joinToString(" · ")
}

@Composable
fun HomeScreen(
    ui: HomeUi,
    animate: Boolean = true,
    onGlobe: () -> Unit,
    onMode: (Int) -> Unit,
    onSelect: (String) -> Unit,
    onRepick: () -> Unit = {},
    onRefreshSub: () -> Unit = {},
    onPing: () -> Unit = {},
) {
    // Regrouping runs only when ui.nodes changes, not on every recomposition.
    val countries = remember(ui.nodes) { groupCountries(ui.nodes) }
    // Holds the key of the expanded country group, or null when none is open.
    var expanded by remember { mutableStateOf<String?>(null) }
    val on = ui.status == VpnStatus.CONNECTED
    // While busy, StatusBlock disables the refresh and ping buttons.
    val busy = ui.status == VpnStatus.CONNECTING || ui.status == VpnStatus.STOPPING
    // Globe target: the node actually in use, else the chosen one, else the fastest for "auto"
    val target = if (on && ui.realTag.isNotEmpty() && ui.nodes.any { it.tag == ui.realTag }) {
        // The any check above guarantees that first finds a match and does not throw.
        ui.nodes.first { it.tag == ui.realTag }
    } else if (ui.activeTag != "auto") {
        ui.nodes.firstOrNull { it.tag == ui.activeTag }
    } else {
        // Nodes with no ping sort last through Int.MAX_VALUE; an empty node list gives a null
        // target, so toCoords is null too.
        ui.nodes.minByOrNull { pingOf(it, ui.pings, ui.nodes) ?: Int.MAX_VALUE }
    }
    val toCoords = target?.let { Geo.coordsFor(it) }
    // Falls back to RU coordinates when the user's country has no known coordinates.
    val fromCoords = Geo.coords(ui.userIso) ?: Geo.coords("RU")
    val wc = widthClass()
    val tv = isTv()
    val globeFocus = remember { FocusRequester() }
    // On TV the globe asks for focus once for each value of tv; any exception from requestFocus is
    // caught and ignored.
    LaunchedEffect(tv) {
        if (tv) runCatching { globeFocus.requestFocus() }
    }
    // Scan mode applies only in mode 1 while picking. Start and end coordinates are passed only in
    // mode 0, so mode 1 draws no route.
    val globeContent: @Composable (Modifier) -> Unit = { mod ->
        PixelGlobe(
            if (ui.mode == 1 && ui.picking) GlobeMode.SCAN else if (on) GlobeMode.ON else GlobeMode.OFF,
            mod,
            if (ui.mode == 0) fromCoords else null,
            if (ui.mode == 0) toCoords else null,
            animate,
            tv,
        )
    }

    if (wc == WidthClass.Wide) {
        Column(Modifier.fillMaxSize()) {
            TopHeader()
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                // The left pane takes 47% of the width, clamped to 360–460dp. For example, 1200dp
                // gives 564dp, which is clamped to 460dp and leaves 740dp for the right pane.
                val leftWidth = (maxWidth * 0.47f).coerceIn(360.dp, 460.dp)
                val rightWidth = maxWidth - leftWidth
                Row(Modifier.fillMaxSize()) {
                    BoxWithConstraints(Modifier.width(leftWidth).fillMaxHeight()) {
                        Column(Modifier.fillMaxSize()) {
                            GlobeBlock(
                                globeFocus, onGlobe, globeContent,
                                Modifier.fillMaxWidth().height(this@BoxWithConstraints.maxHeight * 0.55f),
                            )
                            StatusBlock(ui, busy, onRefreshSub, onPing)
                            ModeSwitch(ui, onMode)
                        }
                    }
                    // A 1dp vertical divider between the two panes.
                    Box(
                        Modifier.width(1.dp).fillMaxHeight().padding(vertical = 8.dp).background(C.line)
                    )
                    if (ui.mode == 1) {
                        Box(
                            Modifier.weight(1f).fillMaxHeight().padding(bottom = bottomPad()),
                            contentAlignment = Alignment.Center,
                        ) {
                            NoDpiBlock(ui, on, onRepick, Modifier.widthIn(max = 520.dp))
                        }
                    } else {
                        LazyColumn(
                            Modifier.weight(1f).fillMaxHeight(),
                            contentPadding = PaddingValues(bottom = bottomPad()),
                        ) {
                            // The server list uses two columns once the right pane is at least
                            // 640dp wide.
                            serverItems(
                                ui, countries, expanded, { expanded = it },
                                if (rightWidth >= 640.dp) 2 else 1, onSelect,
                            )
                        }
                    }
                }
            }
        }
        // Returning here keeps the single-column layout below from also being composed.
        return
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // On medium width the list is capped at 600dp, and the TopCenter box centres it
        // horizontally.
        LazyColumn(
            Modifier.then(if (wc == WidthClass.Medium) Modifier.widthIn(max = 600.dp) else Modifier).fillMaxSize(),
            contentPadding = PaddingValues(bottom = bottomPad()),
        ) {
            item { TopHeader() }
            item {
                // In the single-column layout the globe is square and as wide as the list.
                GlobeBlock(globeFocus, onGlobe, globeContent, Modifier.fillMaxWidth().aspectRatio(1f))
            }
            item { StatusBlock(ui, busy, onRefreshSub, onPing) }
            item { ModeSwitch(ui, onMode) }
            if (ui.mode == 1) {
                item { NoDpiBlock(ui, on, onRepick) }
            } else {
                serverItems(
                    ui, countries, expanded, { expanded = it },
                    if (wc == WidthClass.Medium) 2 else 1, onSelect,
                )
            }
        }
    }
}

@Composable
private fun GlobeBlock(
    globeFocus: FocusRequester,
    onGlobe: () -> Unit,
    globeContent: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier gets the focus requester and the click handler before it reaches the
    // globe.
    globeContent(modifier.focusRequester(globeFocus).clickable(onClick = onGlobe))
}

@Composable
private fun StatusBlock(
    ui: HomeUi,
    busy: Boolean,
    onRefreshSub: () -> Unit,
    onPing: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        val line = activeServerLine(ui)
        if (line != null) BasicText(line)
        Row {
            // Both actions stay disabled while connecting or stopping.
            BasicText("Обновить", Modifier.clickable(enabled = !busy, onClick = onRefreshSub).padding(8.dp))
            BasicText("Пинг", Modifier.clickable(enabled = !busy, onClick = onPing).padding(8.dp))
        }
    }
}

@Composable
private fun ModeSwitch(ui: HomeUi, onMode: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // The list index is the mode value, 0 for VPN and 1 for the bypass, matching the mode
        // checks above. The tab for the current mode is not clickable.
        listOf("VPN", "Обход YouTube").forEachIndexed { index, title ->
            BasicText(
                title,
                Modifier.weight(1f).clickable(enabled = ui.mode != index) { onMode(index) }.padding(12.dp),
            )
        }
    }
}

/*
 * Renders a card that shows either the progress of a running search for a working variant or, when
 * no search runs, a status text whose wording depends on whether a variant is already chosen.
 * Which branch shows depends only on ui.picking, and the progress share comes from ui.checked and
 * ui.total. Below the card sit a fixed note line and, only outside a search, a refresh button.
 * That button passes clicks to onRefresh, so the caller is the one that starts a new search.
 */
/**
 * The block holds no state of its own: everything it shows comes from ui and chosen, and it
 * recomposes when the caller passes new values.
 */
@Composable
private fun NoDpiBlock(ui: HomeUi, chosen: Boolean, onRefresh: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        // The padding before cardBox makes the outer margin around the card, and the padding after
        // it insets the content inside the card.
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .cardBox(RoundedCornerShape(16.dp))
                .padding(14.dp)
        ) {
            // During a search the card shows a heading, a time hint, a progress bar and a counter
            // row, and the chosen flag is ignored.
            if (ui.picking) {
                T(
                    "Подбираем лучший вариант для вашей сети, чтобы работал YouTube.",
                    13.sp,
                    FontWeight.ExtraBold,
                    lineHeight = 17.sp
                )
                Spacer(Modifier.height(4.dp))
                T(
                    "Это займёт 2–5 минут",
                    10.sp,
                    FontWeight.Medium,
                    C.sub
                )
                Spacer(Modifier.height(10.dp))
                // Checking total > 0 avoids dividing by zero. With 3 checked out of 12, frac is
                // 0.25; with a total of 0, the bar stays empty and shows 0%.
                val frac = if (ui.total > 0) ui.checked.toFloat() / ui.total else 0f
                // Progress bar: track with a gradient fill proportional to the checked share
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(9.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(C.track)
                        .border(1.dp, C.line, RoundedCornerShape(99.dp))
                ) {
                    // The inner box is frac of the track's width, so 0.25 fills a quarter of it.
                    // Its gradient uses the second element of each accent pair as a color stop.
                    Box(
                        Modifier
                            .fillMaxWidth(frac)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(99.dp))
                            .background(Brush.horizontalGradient(Themes.current.accent.map { it.second }))
                    )
                }
                Spacer(Modifier.height(7.dp))
                Row {
                    T(
                        "Проверено ${ui.checked} из ${ui.total}",
                        10.sp,
                        FontWeight.SemiBold,
                        C.light
                    )
                    // The weighted spacer takes up the free width, which pushes the percentage to
                    // the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    // toInt truncates, so a frac of 0.257 shows as 25%.
                    T(
                        "${(frac * 100).toInt()}%",
                        10.sp,
                        FontWeight.Bold,
                        C.peach
                    )
                }
            } else {
                T(
                    "Бесплатный обход блокировки YouTube",
                    14.sp,
                    FontWeight.ExtraBold
                )
                Spacer(Modifier.height(6.dp))
                // Outside a search, chosen picks between telling the user a variant is already in
                // place and inviting them to start the search.
                T(
                    if (chosen) "Вариант подобран для этой сети. Если перестанет работать — " +
                        "тихо подберём новый."
                    else "Нажмите на Землю — подберём лучший вариант для вашей " +
                        "сети и запомним его.",
                    11.sp,
                    FontWeight.Medium,
                    C.sub,
                    lineHeight = 15.sp
                )
            }
        }
        T(
            "Трафик идёт напрямую и не расходует VPN",
            10.sp,
            FontWeight.Medium,
            C.muted,
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            true
        )
        // While a search runs, the button is not composed, so onRefresh cannot be called from this
        // block until picking turns false.
        if (!ui.picking) {
            SmallButton(
                "Подобрать заново",
                Icons.Outlined.Refresh,
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(top = 14.dp)
                    .fillMaxWidth(),
                onClick = onRefresh
            )
        }
    }
}
