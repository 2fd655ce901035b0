/*
 * Returns the ClashApi's last delay per name, where a null value means no delay.
 */
package store.monych.moonship.vpn

fun fetchDelays(api: ClashApi): Map<String, Int?> = api.lastDelays()
