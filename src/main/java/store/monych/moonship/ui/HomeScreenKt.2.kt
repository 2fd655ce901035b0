/*
 * Renders a card that shows either the progress of a running search for a working variant or, when
 * no search runs, a status text whose wording depends on whether a variant is already chosen.
 * Which branch shows depends only on ui.picking, and the progress share comes from ui.checked and
 * ui.total. Below the card sit a fixed note line and, only outside a search, a refresh button.
 * That button passes clicks to onRefresh, so the caller is the one that starts a new search.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
