/*
 * Renders a selectable row for a Node and provides a helper that picks a word form from a count. A
 * selected row gets a filled, bordered rounded card, an orange dot and a trailing check badge; an
 * unselected row stays plain.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import store.monych.moonship.data.Node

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
