/*
 * Drives WatchActivity through Robolectric. It covers finding the room's playlist for today or an
 * earlier day, probing again while none exists, reconnecting after a playback error and stopping
 * retries once the screen is closed. It also covers the chat list with one's own and others' rows,
 * sending text, voice playback and hold-to-talk recording. Rooms carry a nanoTime suffix so that
 * files left by earlier runs don't leak in. The server's data comes from writePlaylist and from
 * ChatApi posts.
 */
package com.zalsanix.livewatch

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.content.res.Configuration
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class WatchActivityTest {
    /**
     * A null room leaves the extra out, which the no-room case needs.
     */
    private fun open(room: String?, name: String = "阿明"): ActivityController<WatchActivity> {
        val i = Intent(RuntimeEnvironment.getApplication(), WatchActivity::class.java).putExtra("name", name)
        if (room != null) i.putExtra("room", room)
        return Robolectric.buildActivity(WatchActivity::class.java, i).setup()
    }

    private fun WatchActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()
    /**
     * Returns the URI of the media item the view's player is on, or the text null when there is
     * none.
     */
    private fun WatchActivity.playing() =
        findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun liveAndReplayPlaylistsPlayAndRotationKeepsThePlayer() {
        val room = "w-live-${System.nanoTime()}"
        writePlaylist(room)
        val c = open(room)
        val a = c.get()
        waitUntil { a.status() == "直播中" }
        // Today's live playlist plays from the live-recordings host, and the status shows live.
        assertEquals("https://live-recordings.example/recordings/live/${today()}/$room/index.m3u8", a.playing())
        val player = a.findViewById<PlayerView>(R.id.playerView).player
        c.configurationChange(Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals("直播中", a.status())
        // The rotation keeps the very same player object rather than building a new one.
        assertSame(player, a.findViewById<PlayerView>(R.id.playerView).player)

        val old = "w-replay-${System.nanoTime()}"
        // An ended playlist from yesterday is found and shown as a replay.
        writePlaylist(old, today(1), ended = true)
        val b = open(old).get()
        waitUntil { b.status() == "录播回看" }
        assertEquals("https://live-recordings.example/recordings/live/${today(1)}/$old/index.m3u8", b.playing())
    }

    @Test
    fun missingPlaylistIsProbedAgainAndNoRoomToasts() {
        val room = "w-late-${System.nanoTime()}"
        val a = open(room).get()
        waitUntil { a.status() == "暂未开播，等待中…" }
        // The playlist is written only after the waiting status appears, so the later live status
        // proves it is probed again.
        writePlaylist(room)
        waitUntil { a.status() == "直播中" }

        open(null)
        assertEquals("没有房间码", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreadablePlaylistReconnects() {
        val room = "w-bad-${System.nanoTime()}"
        // A body the player cannot parse raises a playback error, which is shown as reconnecting.
        writePlaylist(room, body = "not a playlist")
        val c = open(room)
        val a = c.get()
        waitUntil { a.status() == "正在重连…" }
        var errors = 0
        a.findViewById<PlayerView>(R.id.playerView).player!!.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { errors++ }
        })
        waitUntil { errors > 0 }
        // Closed while a retry is pending: no player is built for the closed screen.
        val view = a.findViewById<PlayerView>(R.id.playerView)
        val player = view.player
        c.pause().stop().destroy()
        // Three seconds of looper time would run a pending retry, so the view still holding the
        // old player shows that none ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertSame(player, view.player)
    }

    @Test
    fun closingWhileAPlaylistProbeIsInFlightEndsTheWatch() {
        val i = Intent(RuntimeEnvironment.getApplication(), WatchActivity::class.java).putExtra("room", "w-gone-${System.nanoTime()}")
        // The activity is only created, never resumed, before it is destroyed.
        Robolectric.buildActivity(WatchActivity::class.java, i).create().destroy()
        // The probe answers 404 after the screen closed: neither the next probe nor a retry may start.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); Thread.sleep(25) }
    }

    private fun WatchActivity.rows(): List<Pair<String, String>> {
        val list = findViewById<RecyclerView>(R.id.chatList)
        // Measuring and laying out gives the RecyclerView its child rows, and a height of 5000
        // fits every message here.
        list.measure(0, 0); list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { v ->
            val name = v.findViewById<TextView>(R.id.txtName)
            // END gravity marks a row as one's own; such rows hide the name, which is reported as
            // 我.
            val side = if ((v as LinearLayout).gravity and Gravity.END == Gravity.END) "right" else "left"
            "$side:" + (if (name.visibility == View.VISIBLE) name.text else "我") to v.findViewById<TextView>(R.id.txtBody).text.toString()
        }
    }

    @Test
    fun chatShowsOwnAndOthersMessagesAndPlaysVoice() {
        val room = "w-chat-${System.nanoTime()}"
        val voice = File.createTempFile("clip", ".m4a").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        // Posted before opening: an empty name is expected to show as 观众, and 3200 ms of voice as
        // 3″ in whole seconds.
        assertNull(ChatApi.postText(room, "小李", "大家好").error)
        assertNull(ChatApi.postText(room, "", "匿名").error)
        assertNull(ChatApi.postVoice(room, "小李", 3200, voice).error)
        val c = open(room)
        val a = c.get()
        a.findViewById<EditText>(R.id.edtMsg).setText("  我来了 ")
        a.findViewById<Button>(R.id.btnSend).performClick()
        // The field clears at once, and the sent text arrives trimmed.
        assertEquals("", a.findViewById<EditText>(R.id.edtMsg).text.toString())
        waitUntil { a.rows().size == 4 }
        assertEquals(listOf("left:小李" to "大家好", "left:观众" to "匿名", "left:小李" to "🔊 语音 3″",
            "right:我" to "我来了"), a.rows())
        c.configurationChange(Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // Rotation keeps the rows already loaded.
        assertEquals(4, a.rows().size)
        // Two pulls queued behind each other (a slow server): the second starts after the first's messages.
        assertNull(ChatApi.postText(room, "小李", "再见").error)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        waitUntil { a.rows().size >= 5 }
        // Extra real and looper time still leaves five rows, which means the second pull did not
        // add the new message twice.
        Thread.sleep(300)
        waitUntil { true }
        assertEquals(5, a.rows().size)

        var played: ShadowMediaPlayer? = null
        // Captures the shadow of the MediaPlayer that the app creates.
        ShadowMediaPlayer.setCreateListener { _, shadow -> played = shadow }
        // Index 2 is the voice message, the third one posted.
        val url = ChatApi.fetch(room, 0)[2].url
        // Registers a 3200 ms clip at the voice URL so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3200, 0))
        a.findViewById<RecyclerView>(R.id.chatList).getChildAt(2).findViewById<View>(R.id.bubble).performClick()
        waitUntil { played?.state == ShadowMediaPlayer.State.STARTED }
        assertEquals(DataSource.toDataSource(url), played!!.dataSource)
    }

    @Test
    fun emptyTextSendsNothingAndAFailedPostToasts() {
        val room = "w-send-${System.nanoTime()}"
        val a = open(room).get()
        a.findViewById<Button>(R.id.btnSend).performClick()
        // 1001 characters is one over the limit of 1000 named in the toast, and the earlier empty
        // send posts nothing.
        a.findViewById<EditText>(R.id.edtMsg).setText("x".repeat(1001))
        a.findViewById<Button>(R.id.btnSend).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("发送失败：text is longer than 1000 characters", ShadowToast.getTextOfLatestToast())
        // Neither attempt stored a message.
        assertEquals(0, ChatApi.fetch(room, 0).size)
    }

    private fun WatchActivity.touch(action: Int, y: Float) =
        findViewById<Button>(R.id.btnTalk).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))

    @Test
    fun holdToTalkAsksForTheMicOnceThenSendsVoice() {
        val room = "w-talk-${System.nanoTime()}"
        val a = open(room).get()
        // Without the microphone permission, pressing the button asks for RECORD_AUDIO.
        a.touch(MotionEvent.ACTION_DOWN, 500f); a.touch(MotionEvent.ACTION_UP, 500f)
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        a.touch(MotionEvent.ACTION_DOWN, 500f); a.touch(MotionEvent.ACTION_UP, 500f)
        // A second press does not ask again, because the last request is still the same object.
        assertSame(asked, shadowOf(a).lastRequestedPermission)

        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        fun talk(ms: Long, slideTo: Float = 500f) {
            a.touch(MotionEvent.ACTION_DOWN, 500f)
            // The microphone: Robolectric's MediaRecorder writes nothing, so the test fills the file.
            a.cacheDir.listFiles()!!.single { it.name.startsWith("voice_") }.writeBytes(ByteArray(900) { 7 })
            // Moves to slideTo before lifting, and the default 500 means no slide.
            a.touch(MotionEvent.ACTION_MOVE, slideTo)
            // idleFor advances the clock the recorder reads, so ms becomes the clip's duration.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            a.touch(MotionEvent.ACTION_UP, slideTo)
        }
        talk(300)
        assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast())
        // Sliding up from 500 to 300 before release is expected to cancel, so only one row results
        // below.
        talk(2000, slideTo = 300f)
        talk(2400)
        waitUntil { a.rows().isNotEmpty() }
        // 2400 ms shows as 2″.
        assertEquals(listOf("right:我" to "🔊 语音 2″"), a.rows())
        val sent = ChatApi.fetch(room, 0).single()
        // The server holds the 900 bytes the test wrote into the recording.
        assertEquals(900, URL(sent.url).readBytes().size)
        // Every recording file is gone from the cache, whether it was sent, cancelled or too
        // short.
        assertEquals(0, a.cacheDir.listFiles()!!.count { it.name.startsWith("voice_") })
    }
}
