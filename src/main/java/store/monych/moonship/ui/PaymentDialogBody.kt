/*
 * Draws the body of a payment dialog by switching on a Services.Pay state. The states are: order
 * being created, waiting for payment with an optional QR code, done, failed, or idle with no
 * content. The tv and browser flags choose whether the payment URL appears as a QR code, an
 * open-payment button, or both. The caller owns closing, cancelling and reopening through the
 * three callbacks.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import store.monych.moonship.data.Services

/**
 * The state is a read-only constructor value, so showing a different payment stage takes a new
 * instance built with the new state.
 */
class PaymentDialogBody(
    private val state: Services.Pay,
    private val tv: Boolean,
    private val browser: Boolean,
    private val onClose: () -> Unit,
    private val onCancel: () -> Unit,
    private val onReopen: (String) -> Unit,
) {
    /**
     * columnScope is used only to reach ColumnScope.align so the QR image is centred; every other
     * element keeps the column's own alignment.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        when (val s = state) {

            Services.Pay.Creating -> {
                T("Создаём заказ…", 16.sp, FontWeight.ExtraBold)
                Spacer(Modifier.height(6.dp))
                T("Сейчас откроется страница оплаты ЮMoney", 11.sp, FontWeight.Medium, C.sub)
            }

            is Services.Pay.Waiting -> {
                val ord = s.order
                T("Ждём оплату", 16.sp, FontWeight.ExtraBold)
                Spacer(Modifier.height(6.dp))
                val plan = listOfNotNull(
                    ord.planTitle.takeIf { it.isNotBlank() },
                    ord.amountRub.takeIf { it > 0 }?.let { "$it ₽" },
                ).joinToString(" · ")
                if (plan.isNotEmpty()) T(plan, 13.sp, FontWeight.Bold, C.peach)
                // Only the exact status "paid" switches to the preparing-subscription text; any
                // other value keeps the pay-on-page prompt.
                T(
                    if (s.status == "paid") "Оплата получена, готовим подписку…"
                    else "Оплатите на странице ЮMoney — ключ добавится сам. Окно можно свернуть.",
                    11.sp, FontWeight.Medium, C.sub, lineHeight = 15.sp,
                )
                // QR для оплаты телефоном показываем на TV или когда нет браузера;
                // кнопка «Открыть оплату» ниже — только если браузер есть.
                if (ord.paymentUrl.isNotEmpty() && (tv || !browser)) {
                    Spacer(Modifier.height(10.dp))
                    // On a TV that also has a browser, both this QR block and the open-payment
                    // button appear, so the caption says "or scan" instead of explaining that no
                    // browser exists.
                    T(
                        if (browser) "Или отсканируйте телефоном:"
                        else "На этом устройстве нет браузера — отсканируйте QR-код телефоном и оплатите там:",
                        11.sp, FontWeight.SemiBold, C.text, lineHeight = 15.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    val url = ord.paymentUrl
                    // Keyed on the URL, the 384-pixel bitmap is rebuilt only when the payment link
                    // changes, not on every recomposition, and is then scaled to 180 dp.
                    val qr = remember(url) { qrBitmap(ord.paymentUrl, 384) }
                    Image(
                        bitmap = qr.asImageBitmap(),
                        contentDescription = null,
                        modifier = with(columnScope) { Modifier.align(Alignment.CenterHorizontally) }
                            .size(180.dp)
                            .clip(RoundedCornerShape(12.dp)),
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Both buttons weigh 1f, so they split the row evenly; with no open-payment
                // button, Cancel fills the whole width.
                Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                    SmallButton("Отменить", onClick = onCancel, modifier = Modifier.weight(1f))
                    if (ord.paymentUrl.isNotEmpty() && browser) {
                        SmallButton("Открыть оплату", primary = true, modifier = Modifier.weight(1f)) {
                            onReopen(ord.paymentUrl)
                        }
                    }
                }
            }

            is Services.Pay.Done -> {
                T("Оплата прошла", 16.sp, FontWeight.ExtraBold)
                Spacer(Modifier.height(6.dp))
                T(
                    if (s.renewal) "Подписка продлена. Серверы обновлены."
                    else "Подписка добавлена — можно подключаться.",
                    12.sp, FontWeight.Medium, C.sub,
                )
                Spacer(Modifier.height(12.dp))
                SmallButton("Отлично", primary = true, onClick = onClose)
            }

            is Services.Pay.Failed -> {
                T("Оплата", 16.sp, FontWeight.ExtraBold)
                Spacer(Modifier.height(6.dp))
                // The failure text comes straight from the state's msg, so its wording is set
                // wherever Failed is created.
                T(s.msg, 12.sp, FontWeight.Medium, C.peach, lineHeight = 16.sp)
                Spacer(Modifier.height(12.dp))
                SmallButton("Закрыть", onClick = onClose)
            }

            // Idle adds no elements, so the dialog card stays empty in this state.
            Services.Pay.Idle -> {}
        }
    }
}
