/*
 * Returns null when there is no ClashApi, otherwise the stats it reports.
 */
package store.monych.moonship.vpn

fun tunnelStats(api: ClashApi?): ClashApi.Stats? = api?.stats()
