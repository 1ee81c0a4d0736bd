/*
 * Checks LiveProbe, ScheduleApi and ServeApi against playlists and referee JSON that the tests
 * write through StubData and the APIs then fetch.
 */
package com.zalsanix.livewatch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApisTest {
    @Test
    fun liveProbeFindsTodaysOrTheCallersDatePlaylist() {
        // The nanoTime suffix keeps files from earlier runs from making this room look live.
        val room = "p-${System.nanoTime()}"
        assertFalse(LiveProbe.hasLive(room))
        writePlaylist(room, date = "20240102")
        // A playlist under another date is not found by default, only when that date is passed.
        assertFalse(LiveProbe.hasLive(room))
        assertTrue(LiveProbe.hasLive(room, "20240102"))
        writePlaylist(room)
        assertTrue(LiveProbe.hasLive(room))
        assertFalse(LiveProbe.hasLive(" "))
    }

    /**
     * match_no is the id's length, and the empty name in team A is expected to be dropped, giving
     * Li/Wang.
     */
    private fun mu(id: String, status: String, a: String = "", b: String = "") =
        """{"id":"$id","match_no":${id.length},"status":"$status","team_a_name":"$a","team_b_name":"$b",
            "team_a_players":["Li","","Wang"],"team_b_players":["Zhao"],"score_a":21,"score_b":19,"winner":null}"""

    @Test
    fun scheduleIsReducedToPreviousCurrentAndNext() {
        StubData.write("referee/cup/2.json", "[" + listOf(mu("m1", "done", "A"), mu("m2", "done"), mu("m3", "pending", "C"),
            mu("m4", "ongoing"), mu("m5", "paused"), mu("m6", "pending")).joinToString() + "]")
        val s = ScheduleApi.fetch("cup", 2)!!
        // Expected: the last done entry before the ongoing one, then the ongoing one, then the
        // first pending one, even though m3 sits before m4.
        assertEquals(listOf("m2", "m4", "m3"), listOf(s.prev!!.id, s.cur!!.id, s.next!!.id))
        assertEquals("Li/Wang" to "Zhao", s.cur!!.teamA to s.cur!!.teamB)
        assertEquals("C", s.next!!.teamA)
        assertNull(s.cur!!.winner)
        assertNull(ScheduleApi.fetch("cup", 3))
        assertNull(ScheduleApi.fetch("", 2))
    }

    @Test
    fun serveSideComesFromTheCurrentMatchup() {
        // Players come in three forms: objects with id, objects with player_id, or bare strings.
        val positions = """"positions":{"left_court_left_player":{"id":"p1"},"left_court_right_player":"p2",
            "right_court_right_player":{"player_id":"p3"},"right_court_left_player":"p4"}"""
        fun court(n: Int, server: String) = StubData.write("referee/open/$n.json",
            """[{"id":"x","status":"done","server_id":"p1",$positions},{"id":"y","status":"ongoing",$server,$positions}]""")
        court(1, """"server":{"id":"p2"}""")
        court(2, """"server_id":"p3"""")
        court(3, """"server_id":"p9"""")
        // p2 stands on the left court and p3 on the right, while p9 holds no position, so its side
        // is empty.
        assertEquals(listOf("left", "right", ""), (1..3).map { ServeApi.fetchServeSide("open", it) })
        assertEquals(listOf(5, 6, 0), listOf("left", "right", "").map(ServeApi::camOfServeSide))
        assertEquals("", ServeApi.fetchServeSide("open", 4))
        assertEquals("", ServeApi.fetchServeSide("open", 0))
    }
}
