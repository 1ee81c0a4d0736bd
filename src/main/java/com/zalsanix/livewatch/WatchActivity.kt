/*
 * Shows a room's HLS recording or live stream, a chat list that is polled for new messages, text
 * sending and hold-to-talk voice messages. onCreate reads the room and name, then rebindLayout
 * binds the views. startWatch probes today's and then yesterday's playlist on the io thread, and
 * either plays it or retries every 4 s through the main handler. Polling fetches every 2 s; the
 * messages are appended to msgs on the UI thread and drawn by ChatAdapter, which puts ids listed
 * in myIds on the right. The player, adapter and msgs survive layout rebinds on rotation, and
 * onDestroy clears the handler and releases the players.
 */
package com.zalsanix.livewatch

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors

/** 观看页面：等主播开播 → 自动播放 + 留言区 + 按住说话。 */
class WatchActivity : AppCompatActivity() {

    /**
     * Retry, chat polling and player reconnect are all posted to this main-thread handler, so
     * onDestroy can drop them with one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so probes, fetches and posts run one at a time in submission order.
     * This is what lets pullOnce read and move sinceId without locking.
     */
    private val io = Executors.newSingleThreadExecutor()

    private lateinit var playerView: PlayerView
    private lateinit var statusText: TextView
    private lateinit var txtRoom: TextView
    private lateinit var chatList: RecyclerView
    private lateinit var edtMsg: EditText
    private lateinit var btnTalk: Button

    private var room: String = ""
    private var myName: String = "观众"

    /**
     * Built on the first successful probe and kept across layout rebinds; it stays null until then
     * and again after onDestroy.
     */
    private var player: ExoPlayer? = null
    /**
     * Last URL passed to play; the error listener replays it.
     */
    private var currentUrl: String? = null
    private val COS_BASE = "https://live-recordings.example"
    private var retryRunnable: Runnable? = null
    private var lastStatus: String = ""          // 旋转重建用，保住状态文案
    private val msgs = ArrayList<ChatApi.Msg>()
    private lateinit var adapter: ChatAdapter
    /**
     * Highest message id received so far, with 0 meaning fetch from the start; it is only read and
     * written on the io thread.
     */
    private var sinceId = 0
    private val myIds = HashSet<Int>()           // 记住自己发的消息 id → 显示在右边

    // 按住说话
    private val recorder by lazy { VoiceRecorder(this) }
    private var talking = false
    private var talkCancel = false
    /**
     * Raw Y of the press, compared with later moves to detect an upward slide.
     */
    private var downY = 0f
    private var pendingMicRequest = false        // 麦克风权限申请进行中，避免重复弹框
    private var voicePlayer: MediaPlayer? = null

    // 麦克风权限申请结果：授权后提示用户再按住说话
    private val micPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) toast("麦克风已授权，再按住说话即可")
        else toast(getString(R.string.need_permission))
        pendingMicRequest = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra and a whitespace-only extra both end as an empty room.
        room = intent.getStringExtra("room")?.trim().orEmpty()
        myName = intent.getStringExtra("name")?.trim().orEmpty().ifBlank { "观众" }
        adapter = ChatAdapter()
        rebindLayout()
        // With no room, neither the playlist search nor polling starts, and the send paths refuse
        // with the same toast.
        if (room.isEmpty()) toast(getString(R.string.no_room)) else {
            startWatch()
            startPolling()
        }
    }

    // 绑定/重绑界面（首次进入 & 屏幕旋转切换竖/横布局时都走这里；ExoPlayer + adapter + msgs 跨重建存活）
    private fun rebindLayout() {
        // setContentView replaces the whole view tree, so every view field below must be looked up
        // again.
        setContentView(R.layout.activity_watch)
        playerView = findViewById(R.id.playerView)
        statusText = findViewById(R.id.statusText)
        txtRoom = findViewById(R.id.txtRoom)
        chatList = findViewById(R.id.chatList)
        edtMsg = findViewById(R.id.edtMsg)
        btnTalk = findViewById(R.id.btnTalk)
        txtRoom.text = "房间：" + room
        statusText.text = lastStatus                        // 保住播放状态文案
        findViewById<Button>(R.id.btnClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnSend).setOnClickListener { sendText() }
        // stackFromEnd keeps a short list pinned to the bottom, as chats usually are.
        val lm = LinearLayoutManager(this).apply { stackFromEnd = true }
        chatList.layoutManager = lm
        chatList.adapter = adapter
        if (msgs.isNotEmpty()) chatList.scrollToPosition(msgs.size - 1)
        setupTalkButton()
        // On the first bind player is still null; play attaches it once a playlist is found.
        playerView.player = player                          // 播放继续（同一实例，不断流）
    }

    // 屏幕旋转：切横竖布局，保留状态文案
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Saves the old status text before rebindLayout throws that view away.
        if (::statusText.isInitialized) lastStatus = statusText.text.toString()
        rebindLayout()
    }

    // ---------- hls 录播自动接入（今天/昨天目录下找到 m3u8 就播，没有就每 4 秒重试）----------
    private fun startWatch() {
        statusText.text = getString(R.string.connecting)
        // Today is tried before yesterday, so a recording that began before midnight is still
        // found on the next day.
        val dates = listOf(todayStr(), yestStr()).distinct()
        tryDates(room, dates, 0)
    }

    /**
     * Tries dates[idx]; on a miss it recurses with idx + 1 from the UI thread. With two dates: 0
     * misses, 1 misses, 2 ≥ size, which shows not_found and restarts from 0 after 4 s.
     */
    private fun tryDates(theRoom: String, dates: List<String>, idx: Int) {
        if (idx >= dates.size) {
            statusText.text = getString(R.string.not_found)
            scheduleRetry(theRoom, dates)
            return
        }
        val date = dates[idx]
        val url = "$COS_BASE/recordings/live/$date/$theRoom/index.m3u8"
        io.execute {
            // The probe runs on io because HttpURLConnection blocks.
            val (found, ended) = probeM3u8(url)
            runOnUiThread {
                // The screen may have closed while the probe was in flight: nothing more to start.
                if (isDestroyed) return@runOnUiThread
                if (found) {
                    // A playlist that already has ENDLIST is shown as replay, and one without it
                    // as live.
                    statusText.text = getString(if (ended) R.string.replay else R.string.live_now)
                    play(url)
                } else {
                    tryDates(theRoom, dates, idx + 1)
                }
            }
        }
    }

    // 探测 m3u8：是否可读 + 是否有 #EXT-X-ENDLIST（无 = 仍在录=直播中；有 = 录播回看）
    private fun probeM3u8(url: String): Pair<Boolean, Boolean> {
        // Returns (reachable, ended). Any non-200 status or exception, such as a timeout after 8 s
        // on connect or read, gives (false, false), which tryDates treats as not found.
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = "GET"; c.connectTimeout = 8000; c.readTimeout = 8000
            // Asks caches along the way for a fresh copy, so a playlist that has just appeared or
            // just ended is seen.
            c.setRequestProperty("Cache-Control", "no-cache")
            if (c.responseCode != 200) { c.disconnect(); return Pair(false, false) }
            val body = c.inputStream.bufferedReader().use { it.readText() }
            Pair(true, body.contains("#EXT-X-ENDLIST"))
        } catch (_: Exception) { Pair(false, false) }
    }

    private fun scheduleRetry(theRoom: String, dates: List<String>) {
        // Only one retry is pending at a time: the earlier runnable is removed before a new one is
        // posted.
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = Runnable { tryDates(theRoom, dates, 0) }
        handler.postDelayed(retryRunnable!!, 4000)
    }

    private fun play(url: String) {
        // Once a playlist is found, any pending search retry is cancelled.
        retryRunnable?.let { handler.removeCallbacks(it) }   // 播了就停止重试
        currentUrl = url
        // Only the first call builds the player and adds the listener; later calls reuse it, so
        // the listener is added once.
        val p = player ?: ExoPlayer.Builder(this).build().also { ep ->
            playerView.player = ep
            ep.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    statusText.text = getString(R.string.reconnecting)
                    // Each error schedules one replay of currentUrl after 2 s; there is no limit
                    // on attempts.
                    handler.postDelayed({ currentUrl?.let { play(it) } }, 2000)
                }
            })
            player = ep
        }
        // Allows redirects between http and https while loading segments.
        val ds = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        val source = HlsMediaSource.Factory(ds).createMediaSource(MediaItem.fromUri(Uri.parse(url)))
        // resetPosition true drops the old position, and seekToDefaultPosition then jumps to the
        // stream's default start, which for a live playlist is near its live edge.
        p.setMediaSource(source, true)
        p.prepare()
        p.seekToDefaultPosition()
        p.playWhenReady = true
    }

    /**
     * Formatted in the device's default time zone; Locale.US keeps the digits ASCII.
     */
    private fun todayStr(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().time)
    private fun yestStr(): String {
        // Calendar.add rolls across month and year boundaries, so the 1st of March gives the last
        // day of February.
        val c = Calendar.getInstance(); c.add(Calendar.DATE, -1)
        return SimpleDateFormat("yyyyMMdd", Locale.US).format(c.time)
    }

    // ---------- 留言轮询 ----------
    private fun startPolling() {
        // A self-reposting tick: each run hands one fetch to io and schedules the next run 2000 ms
        // later, whether or not that fetch has finished.
        val r = object : Runnable {
            override fun run() {
                val captured = room
                io.execute { pullOnce(captured) }
                handler.postDelayed(this, 2000)
            }
        }
        handler.post(r)
    }

    private fun pullOnce(r: String) {
        if (r.isEmpty()) return
        val list = ChatApi.fetch(r, sinceId)
        // An empty result leaves sinceId and the list untouched.
        if (list.isEmpty()) return
        // sinceId only grows, to the largest id received, so the next fetch starts after it. It is
        // moved here on the io thread, so a pull queued behind this one never fetches these again.
        for (m in list) if (m.id > sinceId) sinceId = m.id
        runOnUiThread {
            // Checked before appending, so a reader scrolled up to older messages is not pulled
            // down.
            val atBottom = isNearBottom()
            msgs.addAll(list)
            adapter.notifyDataSetChanged()
            if (atBottom) chatList.scrollToPosition(msgs.size - 1)
        }
    }

    private fun isNearBottom(): Boolean {
        val lm = chatList.layoutManager as? LinearLayoutManager ?: return true
        // Within the last three positions counts as the bottom: with 20 messages, a last visible
        // position of 17 or more qualifies. Without a LinearLayoutManager the answer is true.
        return lm.findLastVisibleItemPosition() >= msgs.size - 3
    }

    // ---------- 发消息 ----------
    private fun sendText() {
        // Whitespace-only input is ignored.
        val t = edtMsg.text.toString().trim()
        if (t.isEmpty()) return
        if (room.isEmpty()) { toast(getString(R.string.no_room)); return }
        // The field is cleared before the post completes; on failure only a toast is shown.
        edtMsg.setText("")
        io.execute {
            val res = ChatApi.postText(room, myName, t)
            runOnUiThread {
                if (res.error != null) toast(getString(R.string.send_failed) + "：" + res.error)
                else if (res.id > 0) myIds.add(res.id)
            }
        }
    }

    // ---------- 按住说话 ----------
    private fun setupTalkButton() {
        // Returns true for down, move, up and cancel so the button keeps receiving the whole
        // gesture.
        btnTalk.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downY = ev.rawY
                    // Without permission the press only asks for it, at most one request at a
                    // time; recording needs a new press after granting.
                    if (!hasMic()) {
                        if (!pendingMicRequest) {
                            pendingMicRequest = true
                            micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    } else startTalk(v)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (talking) {
                        // Screen Y grows downward, so sliding up gives a positive value. Passing
                        // 120 px switches to cancel and coming back below it restores send; the
                        // text changes only when the state flips.
                        val slid = downY - ev.rawY
                        if (slid > 120f && !talkCancel) { talkCancel = true; btnTalk.text = getString(R.string.release_to_cancel) }
                        else if (slid <= 120f && talkCancel) { talkCancel = false; btnTalk.text = getString(R.string.release_to_send) }
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Both UP and CANCEL end the recording; talkCancel decides whether it is
                    // discarded.
                    if (talking) finishTalk()
                    true
                }
                else -> false
            }
        }
    }

    private fun startTalk(v: View) {
        // A null result from start counts as failure and talking stays false, so the matching UP
        // is ignored.
        if (recorder.start() == null) { toast("无法录音（麦克风可能被占用）"); return }
        talking = true; talkCancel = false
        btnTalk.text = getString(R.string.release_to_send)
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    private fun finishTalk() {
        talking = false
        // The flag is copied and reset first, so the next press starts clean.
        val cancel = talkCancel
        talkCancel = false
        btnTalk.text = getString(R.string.hold_to_talk)
        val (file, dur) = recorder.stop()
        if (cancel) { file?.delete(); return }
        // A missing file or a dur under 700 goes to the too-short branch.
        if (file != null && dur >= 700) {
            val r = room
            if (r.isEmpty()) { toast(getString(R.string.no_room)); file.delete(); return }
            io.execute {
                val res = ChatApi.postVoice(r, myName, dur, file)
                // The temporary file is deleted after the post, whatever the result.
                file.delete()
                runOnUiThread {
                    if (res.error != null) toast(getString(R.string.send_failed) + "：" + res.error)
                    else if (res.id > 0) myIds.add(res.id)
                }
            }
        } else {
            file?.delete()
            toast(getString(R.string.msg_too_short))
        }
    }

    private fun hasMic(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // 播放语音留言（点消息气泡）
    private fun playVoice(url: String) {
        // A blank URL is ignored.
        if (url.isBlank()) return
        try {
            // Only one clip plays at a time: the previous player is released first.
            voicePlayer?.release()
            val mp = MediaPlayer()
            mp.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            mp.setDataSource(url)
            mp.prepareAsync()
            mp.setOnPreparedListener { it.start() }
            mp.setOnErrorListener { _, _, _ -> toast("语音播放失败"); true }
            // The field is cleared only if it still holds this player, so a newer clip's player is
            // kept.
            mp.setOnCompletionListener { it.release(); if (voicePlayer === it) voicePlayer = null }
            voicePlayer = mp
        } catch (e: Exception) { App.logError("voice-play", e) }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    override fun onPause() { super.onPause(); player?.pause() }
    override fun onDestroy() {
        super.onDestroy()
        // Drops the polling loop, the search retry and any pending reconnect, so no tick hands
        // work to the executor after it is shut down.
        handler.removeCallbacksAndMessages(null)        // 重试、轮询，以及播放出错后待执行的重连
        player?.release(); player = null
        voicePlayer?.release(); voicePlayer = null
        // A press still in progress is cancelled in the recorder.
        if (talking) recorder.cancel()
        // shutdown lets tasks already queued finish but accepts no new ones.
        io.shutdown()
    }

    // ---------- 留言列表适配 ----------
    private inner class ChatAdapter : RecyclerView.Adapter<ChatAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val rowRoot: View = v.findViewById(R.id.rowRoot)
            val bubble: View = v.findViewById(R.id.bubble)
            val txtName: TextView = v.findViewById(R.id.txtName)
            val txtBody: TextView = v.findViewById(R.id.txtBody)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false))
        override fun getItemCount(): Int = msgs.size
        override fun onBindViewHolder(h: VH, position: Int) {
            val m = msgs[position]
            val mine = myIds.contains(m.id)
            // 自己的在右、别人的在左：对齐 + 气泡底色 + 昵称 + 内容
            (h.rowRoot as LinearLayout).gravity = if (mine) Gravity.END else Gravity.START
            h.bubble.setBackgroundResource(if (mine) R.drawable.bubble_me else R.drawable.bubble_other)
            h.txtName.text = if (mine) "我" else m.name.ifBlank { "观众" }
            val isVoice = m.type == "voice"
            if (isVoice) {
                // dur arrives as a string; a non-numeric or empty value gives 0, and the seconds
                // label is left off.
                val d = m.dur.toIntOrNull() ?: 0
                h.txtBody.text = "🔊 语音 " + if (d > 0) "${d}″" else ""
                h.bubble.setOnClickListener { playVoice(m.url) }   // 点语音气泡 → 播放
            } else {
                h.txtBody.text = m.text
                // Recycled holders may still carry a voice bubble's click listener, so it is
                // cleared here.
                h.bubble.setOnClickListener(null)
            }
            // 自己的消息不显示昵称；他人消息显示昵称
            h.txtName.visibility = if (mine) View.GONE else View.VISIBLE
        }
    }
}
