/*
 * Builds the rows of a server picker: an automatic option, one row per country, and a list of that
 * country's servers that animates open and closed. Every row reports taps through one onSelect
 * callback. It gets "auto", a country name to expand, null to collapse, or a server tag. The
 * caller's selectedName decides which country is open, while ui.selected holds the chosen server
 * or "auto".
 */
package store.monych.moonship.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import store.monych.moonship.data.Country

@Composable
private fun AutoRow(ui: HomeUi, modifier: Modifier, compact: Boolean, onSelect: (String?) -> Unit) {
    // The auto row shows the lowest known ping among all entries, so pings {a: 40, b: null, c: 25}
    // give 25; with no pings it stays null.
    val ping = ui.pings.values.filterNotNull().minOrNull()
    ServerRow(
        modifier,
        selected = ui.selected == "auto",
        icon = {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(11.dp))
                    .background(if (C.isLight()) Color(0xFFE5E5F5) else Color(0xFF23233E)),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Outlined.Bolt, null, tint = C.Cyan, modifier = Modifier.size(18.dp)) }
        },
        title = if (compact) "Авто" else "Авто — самый быстрый",
        subtitle = if (compact) "Лучший пинг" else "Подберём сервер с лучшим пингом",
        ping = ping, arrow = null,
        onClick = { onSelect("auto") }
    )
}

@Composable
private fun CountryRow(ui: HomeUi, country: Country, selectedName: String?, onSelect: (String?) -> Unit, modifier: Modifier) {
    // The open country is set by the caller, so tapping an open row sends null to close it and
    // tapping a closed one sends its name.
    val expanded = selectedName == country.name
    val childSelected = country.nodes.any { it.tag == ui.selected }
    // The country shows its best server ping from pingOf, skipping servers without one; null if
    // none has a ping.
    val ping = country.nodes.mapNotNull { pingOf(it, ui.pings, ui.nodes) }.minOrNull()
    ServerRow(
        modifier,
        // Highlight the country only while its selected server is hidden in the collapsed list
        selected = childSelected && !expanded,
        icon = { FlagCircle(country.flag) },
        title = country.name,
        subtitle = "${country.nodes.size} " + plural(country.nodes.size, "сервер", "сервера", "серверов"),
        ping = ping,
        arrow = if (expanded) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
        onClick = { onSelect(if (expanded) null else country.name) }
    )
}

/**
 * As a ColumnScope extension, AnimatedVisibility uses the column variant, whose default transition
 * fades and expands vertically.
 */
@Composable
private fun ColumnScope.CountryNodes(ui: HomeUi, country: Country, visible: Boolean, onSelect: (String?) -> Unit, modifier: Modifier = Modifier) {
    AnimatedVisibility(visible = visible, modifier = modifier) {
        Column(
            modifier = Modifier.padding(horizontal = 9.dp).fillMaxWidth()
                .clip(RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp))
                .background(if (C.isLight()) Color(0xFFF4F7FC) else Color(0x8C0A1226))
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
