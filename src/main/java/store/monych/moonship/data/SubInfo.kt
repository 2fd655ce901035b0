package store.monych.moonship.data

/**
 * The subscription's traffic and term, as its userinfo gives them: bytes sent and received, the
 * traffic allowed (0 without a limit) and the expiry in Unix seconds (0 without one).
 */
data class SubInfo(val upload: Long, val download: Long, val total: Long, val expire: Long)
