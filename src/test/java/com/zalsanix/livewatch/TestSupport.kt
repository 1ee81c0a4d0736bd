package com.zalsanix.livewatch

import android.os.Looper
import java.io.File
import org.robolectric.Shadows.shadowOf

/** The stand-in server's data folder (stubs/stub_server.py serves it); tests write their data here. */
object StubData {
    val dir = File(System.getProperty("stub.data"))

    fun write(path: String, text: String): File =
        File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }

    fun delete(path: String) = File(dir, path).deleteRecursively()
}

/** Runs the main looper until [done] holds, while the app's worker threads talk to the stand-in. */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}
