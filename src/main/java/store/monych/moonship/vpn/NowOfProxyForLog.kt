/*
 * Reads ClashApi.now for "proxy" and returns it for logging, possibly null.
 */
package store.monych.moonship.vpn

fun nowOfProxyForLog(api: ClashApi): String? = api.now("proxy")
