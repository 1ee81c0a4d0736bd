package com.zalsanix.livewatch

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command (not part of the test run): launches the activity that the manifest
 * names as launcher under Robolectric, against the stand-in servers, and prints what the main
 * screen shows once the automatic update check has had time to answer.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val a = Robolectric.buildActivity(cls, launch).setup().get()
        Thread.sleep(2000)
        waitUntil { true }
        println("== ${a.javaClass.simpleName} ==")
        fun show(v: View) {
            when (v) {
                is EditText -> println("[field] ${v.text.ifEmpty { "(${v.hint})" }}")
                is Button -> println("[button] ${v.text}")
                is TextView -> println(v.text)
                is ViewGroup -> (0 until v.childCount).forEach { show(v.getChildAt(it)) }
            }
        }
        show(a.findViewById(android.R.id.content))
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.let { println("[dialog] ${it.text}") }
        ShadowToast.getTextOfLatestToast()?.let { println("[toast] $it") }
    }
}
