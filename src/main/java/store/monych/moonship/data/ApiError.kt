package store.monych.moonship.data

/**
 * A failed API call: the server's error code (or "network" when no host answered), the HTTP status,
 * the server's Russian message when it gave one, and its Retry-After in seconds.
 */
class ApiError(
    val code: String,
    val status: Int,
    val messageRu: String = "",
    val retryAfter: Int = 0,
) : Exception("$status $code")
