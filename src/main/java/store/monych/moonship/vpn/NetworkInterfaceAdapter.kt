/*
 * Lets a plain Kotlin iterator of libbox NetworkInterface values be passed wherever libbox expects
 * its own NetworkInterfaceIterator.
 */
package store.monych.moonship.vpn

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

class NetworkInterfaceAdapter internal constructor(
    private val source: Iterator<NetworkInterface>,
) : NetworkInterfaceIterator {
    override fun hasNext(): Boolean = source.hasNext()
    /**
     * Follows the source's Iterator contract, so callers check hasNext before calling next.
     */
    override fun next(): NetworkInterface = source.next()
}
