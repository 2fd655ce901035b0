/*
 * Returns ClashApi.now for "proxy" for the probe path; the result may be null.
 */
package store.monych.moonship.vpn

fun nowOfProxyForProbe(api: ClashApi): String? = api.now("proxy")
