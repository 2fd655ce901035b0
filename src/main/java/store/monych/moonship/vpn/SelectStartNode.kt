/*
 * Calls ClashApi.select for "proxy" with the given name and returns its Boolean.
 */
package store.monych.moonship.vpn

fun selectStartNode(api: ClashApi, first: String): Boolean = api.select("proxy", first)
