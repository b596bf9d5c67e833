/*
 * Adds the team link from the stub panel, then changes or stops the panel and calls
 * SubscriptionStore.sync through Robo.await, checking both the result and what the store kept. A
 * refusal or an unreachable panel fails the call but keeps the stored servers, recording status
 * DISABLED or the offline flag instead.
 */
package shop.dejavupediem.vpn

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

/** Refreshing a saved link from the panel. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @Before fun setUp() = Robo.reset()

    private fun sync(id: String) = Robo.await { SubscriptionStore.sync(Robo.app, id, it) }

    private fun addTeam() = Robo.addLink("https://panel.example/open/team")

    @Test fun refreshTakesThePanelsNewData() {
        val sub = addTeam()
        // panelData edits a copy, so only this test sees Team B with servers de and nl; both the
        // result and the stored entry take them.
        Robo.panelData { getJSONObject("users").put("team", Robo.user("team").put("title", "Team B").put("servers", JSONArray(listOf("de", "nl")))) }
        val fresh = sync(sub.id).getOrThrow()
        assertEquals("Team B", fresh.name)
        assertEquals(listOf("de", "nl"), SubscriptionStore.get(Robo.app, sub.id)!!.servers.map { it.id })
    }

    @Test fun refusalIsNotedAndServersKept() {
        val sub = addTeam()
        Robo.panelData { getJSONObject("users").put("team", Robo.user("team").put("status", "disabled")) }
        assertTrue(sync(sub.id).exceptionOrNull() is SubscriptionRejected)
        val noted = SubscriptionStore.get(Robo.app, sub.id)!!
        assertEquals(SubStatus.DISABLED, noted.status)
        // The nl server from the first add survives the refusal.
        assertEquals(listOf("nl"), noted.servers.map { it.id })
    }

    @Test fun unreachablePanelMarksOffline() {
        val sub = addTeam()
        StubServers.stop()
        try {
            val r = sync(sub.id)
            assertTrue(r.exceptionOrNull() is SubscriptionStore.SubscriptionUnreachable)
        } finally {
            StubServers.start()
        }
        val offline = SubscriptionStore.get(Robo.app, sub.id)!!
        assertTrue(offline.offline)
        // Offline is apart from status: the entry stays ACTIVE, and the next successful sync
        // clears the flag.
        assertEquals(SubStatus.ACTIVE, offline.status)
        assertTrue(sync(sub.id).isSuccess)
        assertEquals(false, SubscriptionStore.get(Robo.app, sub.id)!!.offline)
    }
}
