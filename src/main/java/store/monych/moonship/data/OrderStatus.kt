package store.monych.moonship.data

/** Статус оплаты + ссылка подписки. */
data class OrderStatus(val status: String, val subscriptionUrl: String)
