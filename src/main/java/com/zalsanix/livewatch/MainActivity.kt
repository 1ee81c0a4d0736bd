/*
 * Lets the user choose a live room by typing, scanning a QR code or asking the server for the room
 * now live, then opens WatchActivity with that room and a viewer name. Every entry path ends in
 * enter(), which saves the room and name to the "livewatch_prefs" store that onCreate reads back
 * on the next launch. The server lookup runs on a private single-thread executor, and its result
 * is posted back to the UI thread. An update check runs automatically at start and again when the
 * version label is tapped, leading through a dialog to download and install.
 */
package com.zalsanix.livewatch

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    private lateinit var edtRoom: EditText
    private lateinit var edtName: EditText
    private lateinit var txtVersion: TextView
    /**
     * Runs only the blocking ChatApi.currentRoom() call, so the UI thread never waits on it;
     * onDestroy shuts it down.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Stays true from the start of a manual check until its callback runs, so repeated taps on the
     * version label cannot start overlapping checks.
     */
    private var manualChecking = false

    // 扫码：扫到直播二维码 → 解析出房间号直接进入观看
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val text = result.contents
        // A cancelled scan gives null contents, which is ignored without a toast.
        if (!text.isNullOrBlank()) {
            val room = parseRoom(text)
            if (!room.isNullOrBlank()) {
                edtRoom.setText(room)
                enter()
            } else {
                Toast.makeText(this, "未识别到房间码", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        edtRoom = findViewById(R.id.edtRoom)
        edtName = findViewById(R.id.edtName)
        txtVersion = findViewById(R.id.txtVersion)

        val prefs = getSharedPreferences("livewatch_prefs", MODE_PRIVATE)
        // Restores the room and name that enter() last saved.
        edtRoom.setText(prefs.getString("last_room", "") ?: "")
        edtName.setText(prefs.getString("last_name", "") ?: "")

        findViewById<Button>(R.id.btnWatch).setOnClickListener { enter() }

        // 获取当前正在直播的房间，自动连接收看
        findViewById<Button>(R.id.btnAuto).setOnClickListener { autoEnter() }

        findViewById<Button>(R.id.btnScan).setOnClickListener {
            val options = ScanOptions()
                .setPrompt("扫描直播二维码")
                .setBeepEnabled(false)
                .setOrientationLocked(false)
            scanLauncher.launch(options)
        }

        txtVersion.text = "版本 ${UpdateChecker.currentName(this)} " +
                "(${UpdateChecker.currentCode(this)}) · 点击检查更新"
        txtVersion.setOnClickListener { manualCheckUpdate() }

        // The automatic check ignores the error argument, so a failure at startup stays silent;
        // only a found update shows a dialog.
        checkUpdate()
    }

    private fun enter() {
        val room = edtRoom.text.toString().trim()
        if (room.isEmpty()) {
            Toast.makeText(this, "请先输入房间码", Toast.LENGTH_SHORT).show()
            return
        }
        // A blank name falls back to the default so WatchActivity always receives a non-empty
        // name.
        val name = edtName.text.toString().trim().ifBlank { "观众" }
        getSharedPreferences("livewatch_prefs", MODE_PRIVATE).edit()
            .putString("last_room", room)
            .putString("last_name", name)
            .apply()
        startActivity(
            Intent(this, WatchActivity::class.java)
                .putExtra("room", room)
                .putExtra("name", name)
        )
    }

    /** 自动调用在播房间，拿到房间号后自动连接收看。 */
    private fun autoEnter() {
        Toast.makeText(this, "正在查找当前直播…", Toast.LENGTH_SHORT).show()
        io.execute {
            val current = ChatApi.currentRoom()
            // Views may only be touched on the UI thread, so the result is handled there; a null
            // result or a blank room shows the "nothing live" toast.
            runOnUiThread {
                if (current != null && current.room.isNotBlank()) {
                    edtRoom.setText(current.room)
                    enter()
                } else {
                    Toast.makeText(this, "当前没有在播的直播", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** 从二维码内容里提取房间号：支持纯房间号，或形如 dev=xxx / room=xxx 的 URL。 */
    private fun parseRoom(raw: String): String? {
        val text = raw.trim()
        Regex("""(?:dev|room)=([^&\s]+)""").find(text)?.let {
            return it.groupValues[1]
        }
        return if (text.isNotBlank()) text else null
    }

    private fun checkUpdate() {
        UpdateChecker.check(this) { info, _ ->
            if (info != null && !isFinishing) showUpdateDialog(info)
        }
    }

    private fun manualCheckUpdate() {
        if (manualChecking) return
        manualChecking = true
        Toast.makeText(this, "正在检查更新…", Toast.LENGTH_SHORT).show()
        UpdateChecker.check(this, true) { info, err ->
            manualChecking = false
            // The flag is cleared before this check, so a new manual check stays possible even if
            // the activity is finishing.
            if (isFinishing) return@check
            when {
                info != null -> showUpdateDialog(info)
                err != null -> Toast.makeText(this, "检查失败：$err", Toast.LENGTH_LONG).show()
                else -> Toast.makeText(
                    this,
                    "已是最新版本（v${UpdateChecker.currentName(this)}）",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun showUpdateDialog(info: UpdateChecker.UpdateInfo) {
        val note = if (info.note.isBlank()) "是否立即更新？" else info.note
        AlertDialog.Builder(this)
            .setTitle("发现新版本 ${info.versionName}")
            .setMessage(note)
            .setPositiveButton("更新") { _, _ -> doUpdate(info) }
            .setNegativeButton("以后") { _, _ -> UpdateChecker.markSkip(this, info.versionCode) }
            .show()
    }

    private fun doUpdate(info: UpdateChecker.UpdateInfo) {
        // Without install permission, the download is not started; the user is sent to the system
        // setting and must tap Update again.
        if (!UpdateChecker.canInstall(this)) {
            Toast.makeText(this, "请先允许「安装未知应用」", Toast.LENGTH_LONG).show()
            UpdateChecker.openInstallSetting(this)
            return
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("正在下载更新…")
            .setMessage("0%")
            .setCancelable(false)
            .create()
        dialog.show()

        // The progress callback writes p straight into the dialog, so p is shown as a whole
        // percentage, for example 42 becomes "42%".
        UpdateChecker.download(this, info, { p ->
            dialog.setMessage("$p%")
        }, { file, err ->
            dialog.dismiss()
            if (file != null) {
                UpdateChecker.install(this, file)
            } else {
                Toast.makeText(this, "下载失败：$err", Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        io.shutdown()
    }
}
