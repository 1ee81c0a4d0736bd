package com.zalsanix.livewatch

import android.os.Looper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The stand-in server's data folder (stubs/stub_server.py serves it); tests write their data here. */
object StubData {
    val dir = File(System.getProperty("stub.data"))

    fun write(path: String, text: String): File =
        File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }

    fun delete(path: String) = File(dir, path).deleteRecursively()
}

/**
 * Runs the main looper, its clock moving 50 ms a step, until [done] holds, while the app's worker
 * threads talk to the stand-in.
 */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

fun today(daysBack: Int = 0): String =
    SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DATE, -daysBack) }.time)

/** Writes a room's playlist for a date: no segments yet, so the player waits; ENDLIST once it has ended. */
fun writePlaylist(room: String, date: String = today(), ended: Boolean = false, body: String? = null) =
    StubData.write("recordings/live/$date/$room/index.m3u8", body
        ?: "#EXTM3U\n#EXT-X-TARGETDURATION:4\n" + if (ended) "#EXT-X-ENDLIST\n" else "")
