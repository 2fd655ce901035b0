/*
 * Builds the sign-in screen from four composable lambdas (logo, Telegram block, action buttons,
 * footer) and places them in one of two layouts picked by isTv(). On TV it is a row with the logo
 * on the left and a 420 dp scrolling action column on the right; elsewhere it is a single centered
 * scrolling column whose width depends on widthClass(). The screen keeps no state beyond a focus
 * requester and scroll states. Each button only invokes a caller-supplied callback, and busy only
 * swaps the paste button's label.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import store.monych.moonship.R
import store.monych.moonship.data.Services

// Экран входа: логотип, способы входа, «Попробовать бесплатно — 1 день», «Купить подписку».

@Composable
fun WelcomeScreen(
    busy: Boolean,
    onPaste: () -> Unit,
    onManual: () -> Unit,
    onQr: () -> Unit,
    onTrial: () -> Unit,
    onTariffs: () -> Unit,
    onTelegram: () -> Unit = {},
    onShowPairQr: () -> Unit = {},
) {
    // wide is true for every width class except Phone; it caps the column at 480 dp and cuts the
    // top gap from 40 to 20 dp.
    val wide = widthClass() != WidthClass.Phone
    val tv = isTv()
    // Remembered so the same requester survives recomposition; it is attached to a node only on
    // TV, through the QR plaque in the telegram block.
    val focus = remember { FocusRequester() }
    // Keyed on tv, so it runs after the first composition and again only if tv changes.
    // runCatching keeps a failed focus request from crashing the screen.
    LaunchedEffect(tv) { if (tv) runCatching { focus.requestFocus() } }

    // Emits several children with no wrapping container, so they stack inside whichever Column
    // calls it. The 170 dp glow circle sits behind the 112 dp moon image in the same Box, fading
    // from a translucent tint to transparent.
    val logo: @Composable () -> Unit = {
        Box(Modifier.size(170.dp), contentAlignment = Alignment.Center) {
            Box(
                Modifier.size(170.dp).clip(CircleShape).background(
                    Brush.radialGradient(listOf(Color(0x38C8D2F0), Color.Transparent))
                )
            )
            // A null content description marks the image as decorative for accessibility services.
            Image(painterResource(R.drawable.moon), null, modifier = Modifier.size(112.dp))
        }
        Spacer(Modifier.height(4.dp))
        T("Moonship", 24.sp, FontWeight.ExtraBold)
        Spacer(Modifier.height(8.dp))
        T(
            if (tv) "Войдите через Telegram или введите ключ подписки"
            else "Войдите через Telegram или вставьте ключ подписки",
            12.sp, FontWeight.Medium, C.sub2, center = true,
        )
    }

    // TV and touch devices get different Telegram entry points. TV opens the pairing QR through
    // onShowPairQr, while other devices call onTelegram and offer the QR as a secondary link. Both
    // branches end with a divider padded by 10 dp on each side.
    val telegram: @Composable () -> Unit = {
        if (tv) {
            // На ТВ — вход по QR (отсканировать телефоном и подтвердить вход).
            TelegramPlaque(
                "Вход по QR через Telegram",
                "Удобно для ТВ · отсканируй QR телефоном и подтверди вход",
                height = 70.dp, fontSize = 17.sp,
                modifier = Modifier.focusRequester(focus),
                onClick = onShowPairQr,
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                TelegramPlaque(
                    "Войти через Telegram",
                    height = 54.dp, fontSize = 16.sp,
                    onClick = onTelegram,
                )
                Spacer(Modifier.height(7.dp))
                T("Откроется бот Moonship, нажми «Подтвердить вход»", 10.5.sp, FontWeight.Medium, C.sub2, center = true)
                Spacer(Modifier.height(6.dp))
                // Padding follows tap in the modifier chain, so the padded area also responds to
                // presses, while the earlier clip rounds the pressed area.
                Row(
                    Modifier.clip(RoundedCornerShape(8.dp))
                        .tap(RoundedCornerShape(8.dp), onShowPairQr)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.QrCode2, null, Modifier.size(15.dp), C.orange)
                    Spacer(Modifier.width(6.dp))
                    T("Показать QR-код · удобно для ТВ", 12.sp, FontWeight.Bold, C.orange)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        OrDivider()
        Spacer(Modifier.height(10.dp))
    }

    // spacedBy inserts 11 dp between direct children only. Wrapping telegram(), the trial block
    // and the purchase block each in their own Column keeps their inner pieces together as a
    // single spaced item.
    val actions: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(11.dp), horizontalAlignment = Alignment.Start) {
            Column { telegram() }
            // On TV manual entry comes first and no button is marked primary. On other devices the
            // paste button is primary and placed first.
            if (tv) {
                // На ТВ главное — QR (выше); здесь дополнительные способы.
                BigButton("Ввести ключ вручную", Icons.Outlined.Edit, height = 46.dp, textSize = 14.sp, onClick = onManual)
                // busy changes only the label; the click handler stays onPaste in both states.
                BigButton(
                    if (busy) "Проверяем ключ…" else "Вставить ключ из буфера",
                    Icons.Outlined.ContentPaste, height = 46.dp, textSize = 14.sp, onClick = onPaste,
                )
            } else {
                // Главное: ключ из буфера и ввод вручную.
                BigButton(
                    if (busy) "Проверяем ключ…" else "Вставить ключ из буфера",
                    Icons.Outlined.ContentPaste,
                    primary = true, height = 46.dp, textSize = 14.sp, onClick = onPaste,
                )
                BigButton("Ввести вручную", Icons.Outlined.Edit, height = 46.dp, textSize = 14.sp, onClick = onManual)
            }
            // The camera QR scanner is offered only off TV.
            if (!tv) {
                BigButton("Сканировать QR-код", Icons.Outlined.QrCodeScanner, height = 46.dp, textSize = 14.sp, onClick = onQr)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                TrialButton(onTrial)
                Spacer(Modifier.height(5.dp))
                T("Без регистрации и оплаты", 9.5.sp, FontWeight.Medium, C.peach)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                BigButton("Купить подписку", Icons.Outlined.Sell, height = 46.dp, textSize = 14.sp, onClick = onTariffs)
                Spacer(Modifier.height(5.dp))
                T(
                    "Оплатить картой — ключ добавится сам", 9.5.sp, FontWeight.Medium, C.orange,
                )
            }
        }
    }

    val footer: @Composable () -> Unit = {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            GuidesLinks(centered = true)
        }
    }

    // TV layout: the logo and the actions sit side by side instead of stacked.
    if (tv) {
        // На ТВ — широкий полноэкранный лейаут: логотип слева, действия справа.
        Row(
            Modifier.fillMaxSize().tvSafePadding(true).padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the logo column all the width left after the 32 dp spacer and the
            // fixed 420 dp action column.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) { logo() }
            Spacer(Modifier.width(32.dp))
            // verticalScroll lets the actions and footer exceed the screen height and scroll on
            // their own.
            Column(
                Modifier.width(420.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                actions()
                Spacer(Modifier.height(14.dp))
                footer()
            }
        }
    } else {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The modifier order matters here. statusBarsPadding comes before verticalScroll, so
            // the viewport starts below the status bar. The paddings after verticalScroll belong
            // to the scrolled content, so the navPad() bottom inset scrolls with it. On wide
            // screens the height wraps the content, and the outer Box centers it vertically.
            Column(
                (if (wide) Modifier.widthIn(max = 480.dp).fillMaxWidth() else Modifier.fillMaxSize())
                    .statusBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = navPad()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(if (wide) 20.dp else 40.dp))
                logo()
                Spacer(Modifier.height(24.dp))
                actions()
                Spacer(Modifier.height(18.dp))
                footer()
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun TrialButton(onClick: () -> Unit) {
    // A 999 dp radius is more than half of the 46 dp height, so both ends become full semicircles,
    // forming a pill.
    val shape = RoundedCornerShape(999.dp)
    // Shadow comes before clip so the glow is drawn outside the clipped shape. The border is drawn
    // after the gradient background, so it shows on top of it. tap comes last, so presses are
    // bounded by the pill shape.
    Row(
        Modifier.fillMaxWidth().height(46.dp).shadow(10.dp, shape, ambientColor = C.accentGlow, spotColor = C.accentGlow)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Color(0xFF3A3F5C), Color(0xFF262B45), Color(0xFF1A1F38))))
            .border(1.2.dp, C.orangeBorder, shape)
            .tap(shape, onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.CardGiftcard, null, Modifier.size(17.dp), C.peach)
        Spacer(Modifier.width(8.dp))
        T("Попробовать бесплатно — 1 день", 14.sp, FontWeight.ExtraBold, C.peach)
    }
}

/** The Telegram sign-in pill: a title and, when given, a second line under it. */
@Composable
private fun TelegramPlaque(
    title: String,
    subtitle: String = "",
    height: Dp,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(999.dp)
    Row(
        modifier.fillMaxWidth().height(height).clip(shape).background(Color(0xFF2AABEE)).tap(shape, onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Outlined.Send, null, Modifier.size(18.dp), Color.White)
        Spacer(Modifier.width(9.dp))
        Column {
            T(title, fontSize, FontWeight.ExtraBold, Color.White)
            if (subtitle.isNotEmpty()) T(subtitle, 10.sp, FontWeight.Medium, Color.White)
        }
    }
}

/** A thin line with «или» in its middle. */
@Composable
private fun OrDivider() = Row(verticalAlignment = Alignment.CenterVertically) {
    Box(Modifier.weight(1f).height(1.dp).background(C.line))
    T("или", 10.sp, FontWeight.SemiBold, C.sub2, Modifier.padding(horizontal = 10.dp))
    Box(Modifier.weight(1f).height(1.dp).background(C.line))
}

/** The link to the setup guides on the service's site. */
@Composable
private fun GuidesLinks(centered: Boolean) {
    val ctx = LocalContext.current
    T(
        "Инструкции по подключению", 11.sp, FontWeight.Bold, C.orange,
        Modifier.clip(RoundedCornerShape(8.dp))
            .tap(RoundedCornerShape(8.dp)) { openUrl(ctx, Services.mirrors.siteLink("/guides")) }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        center = centered,
    )
}
