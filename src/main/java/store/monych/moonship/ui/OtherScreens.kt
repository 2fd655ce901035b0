/*
 * Renders the account cabinet, settings and tariff-purchase screens, along with the tariff price
 * table and a byte-to-gigabyte formatter. Every user action is passed up through callbacks, so
 * these screens change no data themselves. AccountScreen derives its traffic line, progress bar
 * and expiry date from a nullable SubInfo, and each of these has a fallback for when it is null.
 * TariffsScreen keeps the selected period index as its only local state. That index picks the row
 * of TARIFFS, and it is passed to every card and to the payment callback.
 */
package store.monych.moonship.ui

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
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import store.monych.moonship.data.SubInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The outer list is indexed by the period chosen in TariffsScreen, in the same order as its three
 * segment labels (one month, three months, no term), so it must keep exactly three entries or
 * TARIFFS[period] will throw. Each inner list holds four tariffs, and the cards read name, gb,
 * price and popular from them.
 */
val TARIFFS: List<List<Tariff>> = listOf(
    listOf(Tariff("Лайт", 25, 100), Tariff("Стандарт", 75, 200), Tariff("Про", 150, 300, true), Tariff("Семейный", 300, 450)),
    listOf(Tariff("Лайт", 25, 270), Tariff("Стандарт", 75, 540), Tariff("Про", 150, 810, true), Tariff("Семейный", 300, 1200)),
    listOf(Tariff("Пакет", 150, 900), Tariff("Пакет", 200, 1120, true), Tariff("Пакет", 300, 1560), Tariff("Пакет", 1000, 4380)),
)

/**
 * Divides by 1e9, so these are decimal gigabytes rather than 1024-based ones, and formats with the
 * Russian locale, which uses a comma separator. For example, 1_500_000_000 bytes gives "1,5",
 * while 150_000_000_000 gives "150" because values of 100 or more drop the decimal.
 */
fun gb(bytes: Long): String {
    val v = bytes / 1e9
    return if (v >= 100) String.format(Locale("ru"), "%.0f", v) else String.format(Locale("ru"), "%.1f", v)
}

// ============================= Аккаунт ===============================

@Composable
fun AccountScreen(name: String, info: SubInfo?, onEditName: () -> Unit, onCopyKey: () -> Unit, onShowQr: () -> Unit, onInvite: () -> Unit, onRenew: () -> Unit = {}, onDevices: () -> Unit = {}, onPairDevice: () -> Unit = {}) {
    // Padding is added after verticalScroll, so the bottom space belongs to the scrolled content
    // instead of shrinking the visible viewport.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = bottomPad())) {
        Constrained {
            TopHeader()
            PageTitle("Кабинет")

            // Hero: аватар + имя
            Row(Modifier.padding(horizontal = 20.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The outer Box stacks the edit badge over the avatar, so the badge can align to
                // the avatar's bottom-end corner.
                Box {
                    // Shows the first character of the name, uppercased, and falls back to "M"
                    // when the name is blank. Tapping the avatar calls onEditName.
                    Box(
                        Modifier.size(58.dp).shadow(8.dp, CircleShape).clip(CircleShape)
                            .background(
                                Brush.radialGradient(listOf(Color(0xFF4D7FD6), Color(0xFF1D3A72), Color(0xFF12264D)))
                            )
                            .border(1.5.dp, Color(0x59BED7FF), CircleShape)
                            .tap(onEditName),
                        contentAlignment = Alignment.Center,
                    ) { T(name.ifBlank { "M" }.take(1).uppercase(), 25.sp, FontWeight.ExtraBold, Color.White) }
                    // The badge is offset by 3 dp and 2 dp so that it sticks out past the circle.
                    // Its border, drawn in the background colour, makes it look cut into the
                    // avatar.
                    Box(
                        Modifier.align(Alignment.BottomEnd).offset(3.dp, 2.dp).size(21.dp).clip(CircleShape)
                            .background(C.orange).border(1.5.dp, C.bg, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Outlined.Edit, null, Modifier.size(11.dp), tint = C.orangeText) }
                }
                Spacer(Modifier.width(13.dp))
                // A blank name reads "Гость" here, while the avatar shows "M" for the same name.
                T(name.ifBlank { "Гость" }, 18.sp, FontWeight.ExtraBold)
                Spacer(Modifier.width(8.dp))
                // A second edit button that calls the same onEditName callback as the avatar.
                Box(
                    Modifier.size(22.dp).clip(CircleShape).background(C.track).border(1.dp, C.glassBorder, CircleShape).tap(onEditName),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.Edit, null, Modifier.size(12.dp), tint = C.light) }
            }

            // ТРАФИК
            Column(
                Modifier.padding(horizontal = 16.dp).padding(top = 6.dp).fillMaxWidth()
                    .cardBox(RoundedCornerShape(17.dp))
                    .padding(14.dp)
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    T("ТРАФИК", 10.sp, FontWeight.Bold, C.sub)
                    Spacer(Modifier.weight(1f))
                    // The date appears only when info exists and expire is positive. expire is
                    // multiplied by 1000, so it is read as Unix seconds: 1700000000 becomes
                    // 1700000000000 ms before formatting as dd.MM.yyyy.
                    if (info != null && info.expire > 0) {
                        T(
                            "Тариф до " + SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(info.expire * 1000)),
                            10.sp, FontWeight.SemiBold, C.sub,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Used traffic is upload plus download. A null info counts as 0, so the headline
                // then reads "0,0 ГБ".
                val used = (info?.upload ?: 0L) + (info?.download ?: 0L)
                val total = info?.total ?: 0L
                Text(
                    buildAnnotatedString {
                        append("Потрачено ")
                        withStyle(SpanStyle(color = C.strong, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)) { append(gb(used) + " ГБ") }
                        // The suffix has three cases. A positive total gives " из 10,0 ГБ". A null
                        // info gives nothing, because nothing is known yet. An info whose total is
                        // 0 or less gives " · без лимита".
                        append(if (total > 0) " из " + gb(total) + " ГБ" else if (info == null) "" else " · без лимита")
                    },
                    style = ts(12.sp, FontWeight.SemiBold, C.light),
                )
                Spacer(Modifier.height(10.dp))
                // The fill fraction is clamped to between 0 and 1. For example, 3e9 used of 10e9
                // gives 0.3, and usage over the limit caps at a full bar. A missing or unlimited
                // total leaves the bar empty instead of dividing by zero.
                val pct = if (total > 0) (used.toFloat() / total).coerceIn(0f, 1f) else 0f
                Box(
                    Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(99.dp))
                        .background(C.track).border(1.dp, C.line, RoundedCornerShape(99.dp))
                ) {
                    // The inner gradient Box takes pct of the track's width, so a pct of 0 draws
                    // nothing.
                    Box(
                        Modifier.fillMaxWidth(pct).fillMaxHeight().clip(RoundedCornerShape(99.dp))
                            .background(Brush.horizontalGradient(listOf(Color(0xFF3CCF7A), Color(0xFF2FB866))))
                    )
                }
            }

            // Подписка
            GroupBox("Подписка") {
                // Renew, device and pairing actions are passed straight through to the
                // subscription rows.
                SubscriptionRows(onRenew, onDevices, onPairDevice)
            }

            // КЛЮЧ ПОДПИСКИ
            Column(
                Modifier.padding(horizontal = 16.dp).padding(top = 12.dp).fillMaxWidth()
                    .cardBox(RoundedCornerShape(17.dp))
                    .padding(14.dp)
            ) {
                T("КЛЮЧ ПОДПИСКИ", 10.sp, FontWeight.Bold, C.sub)
                Spacer(Modifier.height(10.dp))
                // The key is never rendered: this field always shows fixed dots, and the real
                // value is reached only through onCopyKey and onShowQr.
                Box(
                    Modifier.fillMaxWidth().height(38.dp).clip(RoundedCornerShape(11.dp)).background(C.field).padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) { T("•  •  •  •  •  •  •  •  •  •  •  •  •", 13.sp, FontWeight.ExtraBold, C.light) }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    SmallButton("Скопировать", Icons.Outlined.ContentCopy, modifier = Modifier.weight(1f), onClick = onCopyKey)
                    SmallButton("Показать QR", Icons.Outlined.QrCode2, modifier = Modifier.weight(1f), onClick = onShowQr)
                }
            }

            // РЕФЕРАЛЬНАЯ ПРОГРАММА
            Column(
                Modifier.padding(horizontal = 16.dp).padding(top = 12.dp).fillMaxWidth()
                    .cardBox(RoundedCornerShape(17.dp))
                    .padding(14.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(C.glass).border(1.dp, C.glassBorder, RoundedCornerShape(11.dp)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Outlined.CardGiftcard, null, Modifier.size(18.dp), tint = C.peach) }
                    Spacer(Modifier.width(11.dp))
                    Column {
                        T("Пригласить друга", 14.sp, FontWeight.ExtraBold)
                        // The 25 ГБ bonus in this text is a fixed string and is not read from
                        // SubInfo.
                        T("За приглашение друга вы оба получите по 25 ГБ", 10.sp, FontWeight.Medium, C.segText)
                    }
                }
                Spacer(Modifier.height(11.dp))
                // Only the share button is primary here, which sets it apart from the copy and QR
                // buttons.
                SmallButton("Поделиться", Icons.Outlined.Share, primary = true, onClick = onInvite)
            }
        }
    }
}

// ============================ Настройки ==============================

@Composable
fun SettingsScreen(
    protocol: String, autoRefresh: Boolean, excludedCount: Int, version: String,
    onProtocol: () -> Unit, onAutoRefresh: () -> Unit, onAlwaysOn: () -> Unit, onExclusions: () -> Unit,
    onRepick: () -> Unit, onManualStrategy: () -> Unit, onLanguage: () -> Unit, onNotifications: () -> Unit,
    onChat: () -> Unit, onTelegram: () -> Unit, onLogout: () -> Unit,
    whitelist: Boolean = true, onWhitelist: () -> Unit = {},
    onLog: () -> Unit = {},
    theme: String = "cosmos", onTheme: (String) -> Unit = {},
    onCheckUpdate: () -> Unit = {}, updateText: String = "",
) {
    // Uses the same scroll-and-bottom-padding layout as AccountScreen.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = bottomPad())) {
        Constrained {
            TopHeader()
            PageTitle("Настройки")

            // Maps the protocol code to a label. "vless" and "hy2" get their own names, and any
            // other value, including an empty string, is shown as automatic selection.
            val protoLabel = if (protocol == "vless") "VLESS" else if (protocol == "hy2") "Hysteria2" else "Авто (VLESS / Hysteria2)"
            // The order of the GroupBox calls sets the order of the sections on screen. Each row
            // helper only receives values and callbacks from the caller.
            GroupBox("Подключение") { connectionRows(protoLabel, onProtocol, onAutoRefresh, onAlwaysOn, excludedCount, onExclusions, onWhitelist, autoRefresh, whitelist) }
            GroupBox("Без VPN") { noVpnRows(onRepick, onManualStrategy) }
            GroupBox("Приложение") { appRows(onLanguage, onNotifications, updateText, onCheckUpdate) }
            GroupBox("Оформление", ThemeGroupContent(theme, onTheme))
            GroupBox("Поддержка", SupportGroupContent(onChat, onTelegram, onLog))

            T(
                "Версия $version", 10.sp, FontWeight.SemiBold, C.muted,
                Modifier.fillMaxWidth().padding(top = 12.dp), true,
            )
            // Logout sits in its own red-tinted card, outside the groups, and is marked as a
            // danger row.
            Column(
                Modifier.padding(horizontal = 16.dp).padding(top = 10.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(C.red)
                    .border(1.dp, Color(0x40FF8282), RoundedCornerShape(16.dp))
            ) {
                SettingRow(Icons.AutoMirrored.Outlined.Logout, "Выйти", checked = true, onClick = onLogout)
            }
        }
    }
}

// ========================== Тарифы / продление ========================

@Composable
fun TariffsScreen(onBack: (() -> Unit)?, onPay: (Tariff, Int) -> Unit) {
    // The selected period, 0 to 2, lives in remember rather than a saveable state. It starts at 0
    // again whenever this screen leaves composition and is recreated.
    var period by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = bottomPad())) {
        Constrained {
            // A non-null onBack draws a back button in place of the usual header, which lets the
            // same screen work both as a tab and as a pushed page.
            if (onBack != null) {
                Row(Modifier.statusBarsPadding().height(52.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(32.dp).glassBox(CircleShape).tap(onBack), contentAlignment = Alignment.Center) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, Modifier.size(17.dp), tint = C.icon)
                    }
                }
            } else TopHeader()
            PageTitle("Тарифы")

            // The segment order must match the outer order of TARIFFS, because the chosen index is
            // used directly as period.
            Segmented(listOf("1 месяц", "3 месяца", "Без срока"), period, 30.dp, 11.sp, Modifier.padding(horizontal = 16.dp).padding(top = 8.dp)) { period = it }
            Spacer(Modifier.height(18.dp))

            // chunked(2) lays the tariffs out two per row, so four tariffs make two rows. With an
            // odd count, the last card would be alone in its Row, and weight(1f) would stretch it
            // to full width.
            TARIFFS[period].chunked(2).forEach { row ->
                Row(Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    // The period is passed along with the tariff, because the same tariff name
                    // appears in different periods at different prices.
                    row.forEach { t -> TariffCard(t, period, Modifier.weight(1f)) { onPay(t, period) } }
                }
            }

            // Period 2 is the no-term package, so its note says the gigabytes do not expire.
            // Periods 0 and 1 share the monthly-reset wording.
            T(
                if (period == 2) "Гигабайты не сгорают и тратятся только при использовании. Оплата разовая, без автосписаний"
                else "Гигабайты обновляются каждые 30 дней, неиспользованные не переносятся. Оплата разовая, без автосписаний",
                10.sp, FontWeight.Medium, C.muted,
                Modifier.padding(horizontal = 28.dp), true, 14.sp,
            )
        }
    }
}

/**
 * Draws one tariff card: name, gigabytes, price, a period caption and a pay button. Popular
 * tariffs get a glow, an orange border and a floating badge.
 */
@Composable
private fun TariffCard(t: Tariff, period: Int, modifier: Modifier, onPay: () -> Unit) {
    val shape = RoundedCornerShape(17.dp)
    Box(modifier) {
        // Shadow is applied before clip, so the glow on popular cards is drawn outside the rounded
        // shape instead of being cut off.
        Column(
            Modifier.fillMaxWidth()
                .padding(top = 0.dp)
                .then(if (t.popular) Modifier.shadow(12.dp, shape, ambientColor = C.accentGlow, spotColor = C.accentGlow) else Modifier)
                .clip(shape)
                .background(C.card)
                .border(
                    if (t.popular) 1.2.dp else 1.dp,
                    if (t.popular) C.orangeBorder else C.cardBorder,
                    shape,
                )
                .padding(start = 12.dp, top = 16.dp, end = 12.dp, bottom = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            T(t.name, 14.sp, FontWeight.ExtraBold)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                T("${t.gb}", 24.sp, FontWeight.ExtraBold)
                T(" ГБ", 11.sp, FontWeight.ExtraBold, C.segText, Modifier.padding(bottom = 3.dp))
            }
            Spacer(Modifier.height(8.dp))
            T("${t.price} ₽", 16.sp, FontWeight.ExtraBold, C.peach)
            // Any period other than 0 or 1 falls to "без срока", matching how TariffsScreen treats
            // index 2.
            T(
                when (period) { 0 -> "за 1 месяц"; 1 -> "за 3 месяца"; else -> "без срока" },
                9.sp, FontWeight.Medium, C.sub,
            )
            Spacer(Modifier.height(10.dp))
            SmallButton("Оплатить", primary = true, onClick = onPay)
        }
        // The badge is shifted 9 dp above the card and overlaps its top border. The column's 16 dp
        // top padding keeps the tariff name below it. Its label switches to "Оптимальный" for the
        // no-term period.
        if (t.popular) {
            Box(
                Modifier.align(Alignment.TopCenter).offset(y = (-9).dp).clip(RoundedCornerShape(99.dp)).background(C.orange)
                    .padding(horizontal = 10.dp, vertical = 3.dp)
            ) {
                T(if (period == 2) "Оптимальный" else "Популярный", 9.sp, FontWeight.ExtraBold, C.orangeText)
            }
        }
    }
}
