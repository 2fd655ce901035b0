package store.monych.moonship.data

/** Счёт и ссылка на оплату. */
data class Order(
    val orderId: String,
    val claimToken: String,
    val paymentUrl: String,
    val amountRub: Int,
    val planKey: String,
    val planTitle: String,
    val expiresAt: String,
    val renewal: Boolean,
)
