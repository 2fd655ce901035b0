/*
 * Four VPN lifecycle states; VpnState.status starts at STOPPED.
 */
package store.monych.moonship.vpn

enum class VpnStatus { STOPPED, CONNECTING, CONNECTED, STOPPING }
