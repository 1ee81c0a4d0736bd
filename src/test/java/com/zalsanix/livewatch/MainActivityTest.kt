/*
 * Drives MainActivity through Robolectric: the saved room and name, entering a room by typing, by
 * the live-room search or by a scanned code, and the update check with its dialog, skip setting,
 * manual check, download and installer hand-off. Update offers are files written through StubData.
 * Before each test the apks folder is removed, so the automatic check at start finds no manifest.
 * Background work is awaited with waitUntil, which steps the main looper while worker threads
 * answer.
 */
package com.zalsanix.livewatch

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("livewatch_prefs", Context.MODE_PRIVATE)

    @Before
    fun noUpdateOffered() {
        StubData.delete("apks")
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** How many update checks have answered so far: each logs a line or an error file before it posts. */
    private fun checks() = App.logDir().walk().filter { it.isFile }.sumOf { Regex("update.check").findAll(it.readText()).count() }

    private fun startAndAwaitUpdateCheck(): MainActivity {
        // In the regex the dot matches any single character between update and check, so a rise in
        // the total means one more check finished.
        val before = checks()
        val a = start()
        // The check logs before it posts its result, so once the count rises, the sleep and one
        // more looper step let that posted result land.
        waitUntil { checks() > before }
        Thread.sleep(300)
        waitUntil { true }
        return a
    }

    private fun MainActivity.click(id: Int) = findViewById<TextView>(id).performClick()
    /**
     * nextStartedActivity removes the intent it returns, so each call sees a newer start.
     */
    private fun MainActivity.entered(): Intent? = shadowOf(this).nextStartedActivity

    private fun press(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun offerUpdate(code: Int) {
        // APK-4 is five characters, matching the size 5 that the manifest declares.
        StubData.write("apks/livewatch-v$code.apk", "APK-$code")
        StubData.write("apks/livewatch-update.json", """{"versionCode":$code,"version":"1.$code.0",
            "apkUrl":"https://updates.example/apks/livewatch-v$code.apk","size":5,"note":"修复若干问题"}""")
    }

    @Test
    fun startShowsSavedRoomNameAndVersionAndStaysSilentWithoutUpdate() {
        prefs.edit().putString("last_room", "315").putString("last_name", "小王").apply()
        val a = startAndAwaitUpdateCheck()
        assertEquals("315", a.findViewById<EditText>(R.id.edtRoom).text.toString())
        assertEquals("小王", a.findViewById<EditText>(R.id.edtName).text.toString())
        assertEquals("版本 1.2.0 (3) · 点击检查更新", a.findViewById<TextView>(R.id.txtVersion).text.toString())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun enterNeedsARoomAndSavesItWithADefaultName() {
        val a = start()
        a.findViewById<EditText>(R.id.edtRoom).setText("  ")
        a.click(R.id.btnWatch)
        assertEquals("请先输入房间码", ShadowToast.getTextOfLatestToast())
        assertNull(a.entered())
        a.findViewById<EditText>(R.id.edtRoom).setText(" 88 ")
        a.findViewById<EditText>(R.id.edtName).setText("   ")
        a.click(R.id.btnWatch)
        val i = a.entered()!!
        assertEquals(WatchActivity::class.java.name, i.component!!.className)
        // The room arrives trimmed, and a blank name falls back to the default viewer name.
        assertEquals("88" to "观众", i.getStringExtra("room") to i.getStringExtra("name"))
        assertEquals("88" to "观众", prefs.getString("last_room", null) to prefs.getString("last_name", null))
    }

    @Test
    fun autoEntersTheFirstRoomThatHasNotEnded() {
        // With no live recordings, the search ends in a toast instead of a room.
        StubData.delete("recordings/live")
        val a = start()
        a.click(R.id.btnAuto)
        waitUntil { ShadowToast.getTextOfLatestToast() == "当前没有在播的直播" }
        // The ended playlist is skipped, and the room without ENDLIST is expected to be filled in
        // and entered.
        writePlaylist("a-ended", ended = true)
        writePlaylist("a-live")
        a.click(R.id.btnAuto)
        waitUntil { a.findViewById<EditText>(R.id.edtRoom).text.toString() == "a-live" }
        assertEquals("a-live", a.entered()!!.getStringExtra("room"))
    }

    @Test
    fun scannedCodeEntersItsRoom() {
        val a = start()
        fun scan(code: Int, text: String?): Intent? {
            a.click(R.id.btnScan)
            val scanner = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(CaptureActivity::class.java.name, scanner.component!!.className)
            // The list is cleared so that entered() sees only what the scan result starts.
            shadowOf(a).clearNextStartedActivities()
            shadowOf(a).receiveResult(scanner, code, text?.let { Intent().putExtra(Intents.Scan.RESULT, it) })
            return a.entered()
        }
        // The room is read from a room query parameter or from dev=, or else taken as the trimmed
        // text.
        for ((text, room) in listOf("https://live.example/w?room=12&t=1" to "12", "dev=cam7" to "cam7", " 4321 " to "4321")) {
            assertEquals(room, scan(Activity.RESULT_OK, text)!!.getStringExtra("room"))
        }
        assertNull(scan(Activity.RESULT_CANCELED, null))
    }

    @Test
    fun updateDialogRespectsSkipAndManualCheckReports() {
        // Version code 4 is above the installed 3 shown in the version line, so the dialog
        // appears.
        offerUpdate(4)
        val a = start()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val title = ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
        assertEquals("发现新版本 1.4.0", title.text.toString())
        press(DialogInterface.BUTTON_NEGATIVE)
        // The negative button stores the offered code, so later automatic checks stay silent for
        // it.
        assertEquals(4, prefs.getInt("update_skip_code", 0))

        ShadowDialog.reset()
        startAndAwaitUpdateCheck()
        assertNull(ShadowDialog.getLatestDialog())

        // Code 3 equals the installed build, so a manual check reports that the app is current.
        offerUpdate(3)
        a.click(R.id.txtVersion)
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("已是") }
        assertEquals("已是最新版本（v1.2.0）", ShadowToast.getTextOfLatestToast())
        // Without the manifest the server answers 404, and the manual check reports that.
        StubData.delete("apks")
        a.click(R.id.txtVersion)
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("检查失败") }
        assertEquals("检查失败：HTTP 404", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updateDownloadsTheApkAndStartsTheInstaller() {
        offerUpdate(4)
        val a = start()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        // Without install permission, the positive button first sends the user to this app's
        // unknown-sources settings.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        press(DialogInterface.BUTTON_POSITIVE)
        val settings = a.entered()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.zalsanix.livewatch", settings.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val dir = File(app.getExternalFilesDir(null), "update").apply { mkdirs() }
        val old = File(dir, "livewatch-v2.apk").apply { writeText("old") }
        // The older version's APK and its partial download are expected to be removed once the new
        // APK is fetched.
        val oldPart = File(dir, "livewatch-v2.apk.part").apply { writeText("o") }
        fun update(): Intent {
            a.click(R.id.txtVersion)
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            press(DialogInterface.BUTTON_POSITIVE)
            var install: Intent? = null
            waitUntil { a.entered()?.also { install = it } != null }
            return install!!
        }
        val install = update()
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is handed to the installer through the app's FileProvider under the update path.
        assertEquals("content://com.zalsanix.livewatch.fileprovider/update/livewatch-v4.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("APK-4", File(dir, "livewatch-v4.apk").readText())
        assertFalse(old.exists() || oldPart.exists())
        // An APK already there with the manifest's size is installed as it is.
        File(dir, "livewatch-v4.apk").writeText("KEPT!")
        // KEPT! has five characters, equal to the size 5 in the manifest, so no download replaces
        // it.
        update()
        assertEquals("KEPT!", File(dir, "livewatch-v4.apk").readText())
    }

    @Test
    fun aDownloadThatBrokeOffIsFetchedAgain() {
        StubData.write("apks/livewatch-v4.apk", "APK-4")
        // A server that closes the connection midway through the APK, with no size in the manifest.
        val broken = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // The server sends one 3-byte chunk with no terminating zero-size chunk and then closes
        // the socket, so the body ends early.
        thread { broken.use { s -> s.accept().use { it.getOutputStream().write(
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nAPK\r\n".toByteArray()) } } }
        fun download(url: String): Pair<File?, String?> {
            var result: Pair<File?, String?>? = null
            // Size 0 here is the manifest-without-size case, and the callback's file and error
            // text are kept together as one pair.
            UpdateChecker.download(app, UpdateChecker.UpdateInfo(4, "1.4.0", url, 0, "", false), {}) { f, e -> result = f to e }
            waitUntil { result != null }
            return result!!
        }
        assertNotNull(download("http://127.0.0.1:${broken.localPort}/livewatch-v4.apk").second)
        // The second download yields the full five-byte APK, so nothing from the truncated first
        // attempt is reused.
        assertEquals("APK-4", download("https://updates.example/apks/livewatch-v4.apk").first!!.readText())
    }
}
