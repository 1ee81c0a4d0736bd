/*
 * Holds a process-wide context and writes diagnostics under logs in the external files directory.
 * onCreate stores the context that logDir needs and wraps the crash handler, so a crash reaches
 * logError before the earlier handler runs. log appends to diag.txt and trims it, and logError
 * writes one file per throwable. Both take the companion's lock and swallow file failures.
 */
package com.zalsanix.livewatch

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ctx = this
        // 任何未捕获崩溃，落一份堆栈到磁盘（跨进程重启仍可读）
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            logError("CRASH", e)
            prev?.uncaughtException(t, e)
        }
    }

    companion object {
        lateinit var ctx: Context
            private set
        private const val TAG = "LiveWatch"
        private const val DIAG_KEEP = 400   // diag.txt 保留最近 N 行
        private const val TRIM_EVERY = 40   // 每 N 条才裁剪一次（避免每条都重写）
        private val lineFmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA)
        private val nameFmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)

        fun logDir(): File {
            val dir = File(ctx.getExternalFilesDir(null), "logs")
            if (!dir.exists()) dir.mkdirs()
            return dir
        }

        /**
         * The counter is held in memory only, so it starts again at 0 in each process, and it goes
         * up only after an append succeeds.
         */
        private var trimCounter = 0

        /** 常规诊断日志。同步落盘。
         *  diag.txt 保留最近 [DIAG_KEEP] 行，防止无限膨胀。 */
        @Synchronized
        fun log(tag: String, msg: String) {
            Log.i(TAG, "$tag | $msg")
            runCatching {
                val f = File(logDir(), "diag.txt")
                f.appendText("${lineFmt.format(Date())} $tag $msg\n", Charsets.UTF_8)
                trimCounter++
                if (trimCounter >= TRIM_EVERY) {
                    trimCounter = 0
                    val lines = f.readLines(Charsets.UTF_8)
                    // With a limit of 400 checked every 40 writes, the file can reach 440 lines
                    // just before a trim cuts it back to the newest 400.
                    if (lines.size > DIAG_KEEP) {
                        f.writeText(lines.takeLast(DIAG_KEEP)
                            .joinToString("\n", postfix = "\n"), Charsets.UTF_8)
                    }
                }
            }
        }

        /** 错误 + 堆栈落独立文件。 */
        @Synchronized
        fun logError(tag: String, e: Throwable) {
            Log.e(TAG, "$tag | ${e.message}", e)
            runCatching {
                // Names have one-second resolution, so a second error with the same tag in the
                // same second replaces the first file.
                val f = File(logDir(), "err_${tag}_${nameFmt.format(Date())}.txt")
                f.writeText(
                    buildString {
                        appendLine("${lineFmt.format(Date())} $tag")
                        appendLine(Log.getStackTraceString(e))
                    },
                    Charsets.UTF_8,
                )
            }
        }
    }
}
