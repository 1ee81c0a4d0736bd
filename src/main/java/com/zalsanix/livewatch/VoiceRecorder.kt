/*
 * Records the microphone into a temporary m4a file in the app's cache directory. start first
 * cancels any earlier take, then sets up MediaRecorder in the order it requires (source, format,
 * encoder, output path, prepare, start) and notes the start time. stop turns that time into a
 * duration, and cancel releases the recorder and deletes the file. rec and file are null whenever
 * nothing is recording.
 */
package com.zalsanix.livewatch

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/** 按住说话的录音：麦克风 → app 缓存里的 m4a 文件，松手后交给 ChatApi.postVoice 上传。 */
class VoiceRecorder(private val ctx: Context) {
    private var rec: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    /** 开始录音，返回输出文件；麦克风无法启动时返回 null。 */
    fun start(): File? {
        cancel()
        return try {
            val f = File.createTempFile("voice_", ".m4a", ctx.cacheDir)
            file = f
            // The Context constructor exists only from API 31, so older systems use the deprecated
            // one.
            @Suppress("DEPRECATION")
            val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else MediaRecorder()
            rec = r
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            startedAt = SystemClock.elapsedRealtime()
            f
        } catch (e: Exception) {
            App.logError("voice-rec", e)
            cancel()
            null
        }
    }

    /** 停止录音，返回 (文件, 时长毫秒)；没在录或录音失败时文件为 null。 */
    fun stop(): Pair<File?, Long> {
        val r = rec ?: return Pair(null, 0L)
        // The duration is measured before stopping: a start at 1000 ms and a stop at 3400 ms gives
        // 2400.
        val dur = SystemClock.elapsedRealtime() - startedAt
        // stop() throws when nothing was captured yet; such a clip counts as no file.
        val ok = runCatching { r.stop() }.isSuccess
        r.release()
        rec = null
        val f = file
        file = null
        if (!ok) f?.delete()
        return Pair(if (ok) f else null, dur)
    }

    /** 放弃当前录音并删除文件。 */
    fun cancel() {
        rec?.let { runCatching { it.stop() }; it.release() }
        rec = null
        file?.delete()
        file = null
    }
}
