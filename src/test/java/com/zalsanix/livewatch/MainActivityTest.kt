package com.zalsanix.livewatch

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("livewatch_prefs", Context.MODE_PRIVATE)

    @Test
    fun startShowsSavedRoomNameAndVersionAndStaysSilentWithoutUpdate() {
        StubData.delete("apks")
        prefs.edit().putString("last_room", "315").putString("last_name", "小王").apply()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("315", a.findViewById<EditText>(R.id.edtRoom).text.toString())
        assertEquals("小王", a.findViewById<EditText>(R.id.edtName).text.toString())
        assertEquals("版本 1.2.0 (3) · 点击检查更新", a.findViewById<TextView>(R.id.txtVersion).text.toString())
        waitUntil { App.logDir().resolve("diag.txt").let { it.exists() || it.parentFile!!.list()!!.any { n -> n.startsWith("err_update") } } }
        assertNull(ShadowDialog.getLatestDialog())
    }
}
