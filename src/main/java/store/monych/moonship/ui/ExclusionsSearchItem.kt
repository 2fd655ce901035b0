/*
 * Renders the search box of the exclusions list as one lazy-list item. Typed text goes straight
 * into the caller-owned query state, so each keystroke updates any filtering the caller derives
 * from it on recomposition. The field's focus is written out to searchFocused, and that same state
 * is read back to draw an orange outline, but only when tv is true. While the query is empty, a
 * hint sits behind the field in the same Box, and mode 1 uses its own hint text.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Search field row; on TV the focused field gets an orange outline.
@Composable
internal fun LazyItemScope.ExclusionsSearchItem(
    tv: Boolean,
    searchFocused: MutableState<Boolean>,
    mode: Int,
    query: MutableState<String>,
) {
    // Modifier order matters here. The outer padding comes first so the card and the border sit
    // inside the 16 dp margins. The inner 14 dp padding comes last, so it insets only the icon and
    // the field, not the card edge.
    Row(
        Modifier
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp)
            .fillMaxWidth()
            .height(44.dp)
            .cardBox(RoundedCornerShape(14.dp))
            .then(
                if (tv && searchFocused.value) Modifier.border(
                    2.5.dp,
                    C.orange,
                    RoundedCornerShape(14.dp)
                )
                else Modifier
            )
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Outlined.Search, null,
            modifier = Modifier.size(17.dp),
            tint = C.sub
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives this Box all the width left after the 17 dp icon and the 10 dp spacer.
        // The hint and the field overlap at the Box's top-start.
        Box(Modifier.weight(1f)) {
            // The hint is emitted before the field, so the field draws on top. Any character, even
            // a space, hides the hint.
            if (query.value.isEmpty()) T(
                if (mode == 1) "Найти приложение (например, Instagram)"
                else "Поиск приложения…",
                13.sp,
                FontWeight.Medium,
                C.muted
            )
            // The focus callback drives the outline above, so removing it leaves the TV border
            // never shown.
            BasicTextField(
                value = query.value, onValueChange = {
                    query.value = it
                },
                textStyle = ts(13.sp, FontWeight.SemiBold),
                cursorBrush = SolidColor(C.orange),
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .tvFieldArrows(tv)
                    .onFocusChanged { searchFocused.value = it.isFocused },
            )
        }
    }
}
