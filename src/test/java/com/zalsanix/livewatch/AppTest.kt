/*
 * Checks App's file logging in the logs folder of external files, that SettingsActivity stores a
 * trimmed name and room, and that the generated view bindings point at their layouts' views.
 */
package com.zalsanix.livewatch

import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import com.zalsanix.livewatch.databinding.ActivityMainBinding
import com.zalsanix.livewatch.databinding.ActivityWatchBinding
import com.zalsanix.livewatch.databinding.ItemChatBinding
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun diagnosticLogIsTrimmedAndErrorsAndCrashesGetStackFiles() {
        val dir = File(app.getExternalFilesDir(null), "logs")
        repeat(800) { App.log("t", "line $it") }
        val lines = File(dir, "diag.txt").readLines()
        assertTrue(lines.size in 400 until 440)
        assertTrue(lines.last().endsWith(" t line 799"))

        App.logError("probe", IllegalStateException("boom"))
        // Each logError writes its own err_<tag>_ file holding the stack trace, and single demands
        // exactly one such file.
        assertTrue(dir.listFiles()!!.single { it.name.startsWith("err_probe_") }.readText().contains("IllegalStateException: boom"))
        // join lets the uncaught-exception handling finish before the folder is read.
        Thread { throw RuntimeException("crash!") }.apply { start(); join() }
        assertTrue(dir.listFiles()!!.single { it.name.startsWith("err_CRASH_") }.readText().contains("RuntimeException: crash!"))
    }

    @Test
    fun settingsSaveTrimmedNameAndRoom() {
        // The preferences are seeded so the screen is expected to open with the saved name.
        app.getSharedPreferences("livewatch_prefs", 0).edit().putString("last_name", "老张").putString("last_room", "9").apply()
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("老张", a.findViewById<EditText>(R.id.edtName).text.toString())
        a.findViewById<EditText>(R.id.edtName).setText("  小周 ")
        a.findViewById<EditText>(R.id.edtRoom).setText(" 77 ")
        a.findViewById<android.view.View>(R.id.btnSave).performClick()
        val p = app.getSharedPreferences("livewatch_prefs", 0)
        // Leading and trailing spaces are stripped from both fields before they are saved.
        assertEquals("小周" to "77", p.getString("last_name", null) to p.getString("last_room", null))
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        // Saving shows a toast and then closes the screen.
        assertTrue(a.isFinishing)
    }

    @Test
    fun bindingsBindTheirLayouts() {
        val inflater = LayoutInflater.from(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val main = ActivityMainBinding.inflate(inflater)
        assertSame(main.edtRoom, main.root.findViewById(R.id.edtRoom))
        assertEquals("进入当前直播", main.btnAuto.text.toString())
        val watch = ActivityWatchBinding.inflate(inflater)
        assertSame(watch.playerView, watch.root.findViewById(R.id.playerView))
        assertSame(watch.chatList, watch.root.findViewById(R.id.chatList))
        // attachToRoot is true, so the inflated row is added to the LinearLayout.
        val row = ItemChatBinding.inflate(inflater, LinearLayout(app), true)
        assertSame(row.root, row.rowRoot)
        // txtBody is looked up inside bubble, so it must sit within that view.
        assertSame(row.txtBody, row.bubble.findViewById(R.id.txtBody))
    }
}
