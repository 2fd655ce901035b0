/*
 * Declares two operations, connect and scanQr, that any implementing class must provide.
 */
package store.monych.moonship.ui

interface Host {
    fun connect()

    fun scanQr()
}
