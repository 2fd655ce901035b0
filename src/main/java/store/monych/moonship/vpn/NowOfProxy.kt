/*
 * Returns what ClashApi.now reports for "proxy", which may be null.
 */
package store.monych.moonship.vpn

fun nowOfProxy(api: ClashApi): String? = api.now("proxy")
