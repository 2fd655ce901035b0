/*
 * Shows one full-width monospace hint inside a lazy list, padded 24 dp on every side, telling the
 * user that servers appear only after the subscription has loaded.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.ServersHintItem() {
    T(
        text = "Серверы появятся после загрузки подписки",
        size = 12.sp, weight = FontWeight.Medium, color = C.sub,
        modifier = Modifier.fillMaxWidth().padding(24.dp), mono = true
    )
}
