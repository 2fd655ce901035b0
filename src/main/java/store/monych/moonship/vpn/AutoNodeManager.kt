/*
 * Tracks which node tag is in use, bans failing tags for BAN_MS, and after each failure returns a
 * Decision: switch to another member, refetch, or none left. Callers pick a tag with start, then
 * report results through onSuccess or onFailure. Bans, the failure count and the last refetch time
 * are guarded by the instance lock, while the last good tag lives in Store. The companion orders
 * candidate nodes by echelon.
 */
package store.monych.moonship.vpn

import store.monych.moonship.data.Node
import store.monych.moonship.data.Proto

class AutoNodeManager(
    private val store: Store = MemStore(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    @Volatile var current: String = ""
    val lastGood: String get() = store.lastGood

    private val bans = HashMap<String, Long>()
    var consecutiveFails = 0
        private set
    // Halved so that clock() - lastRefetchAt cannot overflow on the first check, yet the gap still
    // exceeds REFETCH_MIN_GAP_MS.
    private var lastRefetchAt = Long.MIN_VALUE / 2

    @Synchronized
    fun isBanned(tag: String) = (bans[tag] ?: Long.MIN_VALUE) > clock()

    @Synchronized
    fun bannedCount() = bans.count { it.value > clock() }

    @Synchronized
    fun start(members: List<String>, preferred: String? = null): String? {
        if (members.isEmpty()) return null
        val candidates = listOfNotNull(
            preferred,
            store.lastGood.takeIf { it.isNotEmpty() },
        )
        // Tries preferred, then lastGood, each only if listed and unbanned; then the first
        // unbanned member; then the first member even if banned.
        val pick = candidates.firstOrNull { it in members && !isBanned(it) }
            ?: members.firstOrNull { !isBanned(it) }
            ?: members.first()
        current = pick
        return pick
    }

    @Synchronized
    fun onSuccess(tag: String) {
        consecutiveFails = 0
        current = tag
        bans.remove(tag)
        store.lastGood = tag
    }

    @Synchronized
    fun onFailure(tag: String, members: List<String>): Decision {
        bans[tag] = clock() + BAN_MS
        consecutiveFails++
        if (store.lastGood == tag) store.lastGood = ""
        // Refetch is returned only after two straight failures and three minutes since the last
        // refetch; current and the count stay as they are until afterRefetch.
        if (consecutiveFails >= FAILS_FOR_REFETCH &&
            clock() - lastRefetchAt >= REFETCH_MIN_GAP_MS
        ) {
            lastRefetchAt = clock()
            return Decision.Refetch
        }
        val nextTag = next(tag, members)
        return if (nextTag != null) { current = nextTag; Decision.Switch(nextTag) }
        else Decision.NoneLeft
    }

    @Synchronized
    fun next(after: String, members: List<String>): String? {
        if (members.isEmpty()) return null
        val idx = members.indexOf(after)
        // Rotates past the failed tag: for [a,b,c] after b, the search order is c,a,b, and b
        // itself is skipped. An unlisted tag searches members in order.
        val order = if (idx >= 0) members.drop(idx + 1) + members.take(idx + 1) else members
        return order.firstOrNull { it != after && !isBanned(it) }
    }

    @Synchronized fun afterRefetch() { bans.clear(); consecutiveFails = 0 }
    @Synchronized fun clearBans() = bans.clear()
    @Synchronized fun ban(tag: String) { bans[tag] = clock() + BAN_MS }

    sealed class Decision {
        data class Switch(val tag: String) : Decision()
        object Refetch : Decision()
        object NoneLeft : Decision()
    }

    interface Store { var lastGood: String }

    class MemStore(override var lastGood: String = "") : Store

    companion object {
        const val BAN_MS = 30 * 60 * 1000L
        const val CHECK_TIMEOUT_MS = 7000
        const val FAILS_FOR_REFETCH = 2
        const val REFETCH_MIN_GAP_MS = 3 * 60 * 1000L

        // nodes in these countries count as far; everything else with an iso is near.
        // these sets only order candidates, nothing is excluded.
        private val FAR_ISO = setOf("US", "CA", "MX", "BR", "AR", "AU", "NZ", "JP", "KR", "SG", "HK", "IN", "ZA")
        private val TEST_WORDS = Regex("(?iu)(test|тест|slow|лас-вегас|las vegas|vegas)")

        /**
         * Nodes with no iso count as far.
         */
        fun isNear(n: Node) = n.iso.isNotEmpty() && n.iso.uppercase() !in FAR_ISO
        fun isTestLine(n: Node) = TEST_WORDS.containsMatchIn(n.remark) ||
            TEST_WORDS.containsMatchIn(n.country) || TEST_WORDS.containsMatchIn(n.label)
        private fun isXhttp(n: Node) = n.transport == "xhttp"

        // order candidates for auto-selection (lower echelon = earlier).
        fun echelon(n: Node) = when {
            // HY2 goes last even over an xhttp transport.
            n.proto == Proto.HY2 -> 3
            isXhttp(n) && isNear(n) && !isTestLine(n) -> 0
            isXhttp(n) -> 1
            else -> 2
        }

        fun rank(nodes: List<Node>): List<Node> = nodes.withIndex()
            .sortedWith(compareBy({ echelon(it.value) }, { if (isTestLine(it.value)) 1 else 0 }, { it.index }))
            .map { it.value }
    }
}
