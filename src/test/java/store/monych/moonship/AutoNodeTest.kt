/*
 * Checks how AutoNodeManager reacts to node failures among three members. A failed node is banned
 * and the answer is a switch to the next member. Once the last member fails the answer is a
 * refetch, and with every other node banned it is NoneLeft.
 */
package store.monych.moonship

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import store.monych.moonship.vpn.AutoNodeManager
import store.monych.moonship.vpn.AutoNodeManager.Decision

class AutoNodeTest {
    private val members = listOf("a", "b", "c")
    /**
     * JUnit makes a new instance for each test, so each test gets its own manager with bans and
     * successes kept in a fresh MemStore. The lambda always returns the same number.
     */
    private val auto = AutoNodeManager(AutoNodeManager.MemStore()) { 1_000_000L }

    @Test fun aFailedNodeIsBannedAndAutoMovesOnThenRefetches() {
        assertEquals("a", auto.start(members))
        assertEquals(Decision.Switch("b"), auto.onFailure("a", members))
        assertTrue(auto.isBanned("a"))
        auto.onSuccess("b")
        assertEquals("b", auto.start(members))
        assertEquals(Decision.Switch("c"), auto.onFailure("b", members))
        assertEquals(Decision.Refetch, auto.onFailure("c", members))
    }

    @Test fun withEveryOtherNodeBannedNoneIsLeft() {
        auto.ban("a"); auto.ban("b"); auto.onSuccess("c")
        assertEquals(Decision.NoneLeft, auto.onFailure("c", members))
        // start still returns "a" here even though "a" was banned earlier in this test.
        assertEquals("a", auto.start(members))
    }
}
