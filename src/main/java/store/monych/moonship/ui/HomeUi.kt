package store.monych.moonship.ui

import store.monych.moonship.data.Node
import store.monych.moonship.vpn.VpnStatus

// One snapshot of everything the Home screen renders.
data class HomeUi(
    val status: VpnStatus,
    val since: Long,
    val mode: Int,
    val nodes: List<Node>,
    val pings: Map<String, Int?>,
    val selected: String,
    val activeTag: String,
    val userIso: String,
    // message shown in the Home feedback slot, null when there is none
    val error: String? = null,
    val picking: Boolean = false,
    val checked: Int = 0,
    val total: Int = 0,
    // resolved server identity of the active connection:
    val realTag: String = "",
    val realPing: Int? = null,
    val strategyNum: Int = 0,
    val refreshing: Boolean = false,
    val pinging: Boolean = false,
)
