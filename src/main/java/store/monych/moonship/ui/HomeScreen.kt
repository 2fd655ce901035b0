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
import store.monych.moonship.data.Country

// Adds the server list to a lazy list: the header row, the countries as a single column
// or as a grid with the auto entry in the first cell, and the empty-state item.
private fun LazyListScope.serverItems(
    ui: HomeUi, countries: List<Country>, expanded: String, setExpanded: (String) -> Unit, columns: Int, onSelect: (String) -> Unit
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
                CountryNodes(this, ui, c, expanded == c.name, onSelect)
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
                    // With [C, D] at 3 columns, one weighted spacer takes the empty third slot, so
                    // C and D each keep a third of the width.
                    if (row.size < columns) Spacer(Modifier.weight(1f))
                }
                // Only the expanded country in this row shows its nodes, drawn under the whole
                // row.
                row.firstOrNull { it != null && it.name == expanded }?.let { c ->
                    CountryNodes(this, ui, c, true, onSelect, Modifier.padding(top = 4.dp))
                }
            }
        }
    }
    // In grid mode the auto cell still shows above this item, because chunking [null] gives one
    // row.
    if (countries.isEmpty()) item { EmptyState(limited = !Repo.isPro, hasServers = Repo.servers.value.isNotEmpty()) }
}
