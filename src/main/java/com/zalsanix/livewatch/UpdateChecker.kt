/*
 * Checks a remote JSON manifest for a newer build, downloads its APK and hands the file to the
 * system installer, with no UI of its own. check fetches and parses the manifest on a background
 * thread, compares it with the installed versionCode and the stored skip code, and posts the
 * result through the shared main-thread Handler. The UpdateInfo it returns feeds download, which
 * writes a .part file under the external files dir and renames it when complete. The resulting
 * File goes to install, which callers gate on canInstall, sending the user to openInstallSetting
 * when it returns false.
 */
package com.zalsanix.livewatch

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * App 自更新检测 + 下载 + 安装。
 *
 * manifest(JSON):
 * {
 *   "versionCode": 2,
 *   "version": "4.8.2",
 *   "apkUrl": "https://updates.example/apks/livewatch-v2.apk",
 *   "size": 12345678,
 *   "note": "修复xxx",
 *   "force": false
 * }
 *
 * 设计:
 *  - 不带 UI,只返回“有更新/没更新/出错”。
 *  - 文件下 getExternalFilesDir(null)/update/,通过 FileProvider 交给系统安装器。
 *  - 重复触发安装按钮幂等:已存在且 size 一致跳过下载。
 *  - 「跳过此版本」持久化到 prefs key update_skip_code(int),同 versionCode 不再提示。
 */
object UpdateChecker {

    private const val MANIFEST_URL = "https://updates.example/apks/livewatch-update.json"

    /**
     * markSkip writes and skipCode reads the same prefs file and key.
     */
    private const val SP_NAME = "livewatch_prefs"
    private const val KEY_SKIP_CODE = "update_skip_code"

    /**
     * Milliseconds, applied to both the manifest request and the APK download.
     */
    private const val CONNECT_TIMEOUT = 15_000
    private const val READ_TIMEOUT = 30_000

    /** 当前 app 的 versionCode(int);读取失败返回 0。 */
    fun currentCode(ctx: Context): Int {
        return try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // PackageInfoCompat reads the long version code on every API level; it is narrowed to
            // Int to match UpdateInfo.versionCode.
            PackageInfoCompat.getLongVersionCode(pi).toInt()
        } catch (_: Exception) {
            0
        }
    }

    /**
     * Falls back to "?" both when versionName is null and when the lookup throws.
     */
    fun currentName(ctx: Context): String {
        return try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
        } catch (_: Exception) {
            "?"
        }
    }

    /** 用户跳过的 versionCode;返回 0 表示没跳过任何版本。 */
    private fun skipCode(ctx: Context): Int =
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getInt(KEY_SKIP_CODE, 0)

    /**
     * Only one code is kept, and each call overwrites it. Because check treats every remote code
     * up to the stored one as skipped, marking 5 also hides 3 and 4 but not 6.
     */
    fun markSkip(ctx: Context, code: Int) {
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_SKIP_CODE, code).apply()
    }

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val size: Long,
        val note: String,
        val force: Boolean,
    )

    /**
     * Every callback from check and download is posted here, so callers may touch UI directly.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * 在后台线程检测,结果回主线程 [onResult]。
     *  - info != null:有新版
     *  - info == null + error != null:出错(网络/解析)
     *  - info == null + error == null:已是最新(或被跳过)
     *
     * 手动触发时 ignoreSkip=true,无视跳过记录。强制更新(force)也无视跳过。
     */
    fun check(ctx: Context, ignoreSkip: Boolean = false, onResult: (UpdateInfo?, String?) -> Unit) {
        Thread {
            try {
                val resp = httpGet(MANIFEST_URL)
                val j = JSONObject(resp)
                // The optX defaults mean missing fields never throw; only a network failure or a
                // non-JSON body reaches the catch. A missing apkUrl becomes "", which the newer
                // test then rejects.
                val info = UpdateInfo(
                    versionCode = j.optInt("versionCode", 0),
                    versionName = j.optString("version", j.optString("versionName", "?")),
                    apkUrl = j.optString("apkUrl", ""),
                    size = j.optLong("size", 0L),
                    note = j.optString("note", ""),
                    force = j.optBoolean("force", false),
                )
                val cur = currentCode(ctx)
                App.log("update", "check cur=$cur remote=${info.versionCode} manual=$ignoreSkip")
                // Example: installed 3, remote 4 with an apkUrl gives newer; remote 3 does not.
                val newer = info.versionCode > cur && info.apkUrl.isNotBlank()
                // Example: stored skip 4, remote 4, automatic check, force false gives skipped; a
                // manual check or force=true still reports it. The default 0 never hides a
                // positive code.
                val skipped = !ignoreSkip && !info.force && skipCode(ctx) >= info.versionCode
                main.post {
                    when {
                        newer && !skipped -> onResult(info, null)
                        else -> onResult(null, null) // 最新/被跳过 -> 静默
                    }
                }
            } catch (e: Exception) {
                App.logError("update-check", e)
                // Exceptions without a message still give the caller a non-null error string.
                main.post { onResult(null, e.message ?: "检查失败") }
            }
        }.start()
    }

    /**
     * 下载 APK,进度回调 0..100;完成时 onDone(file, null),失败时 onDone(null, error)。
     *
     * 落盘到 getExternalFilesDir(null)/update/livewatch-v<versionCode>.apk。
     * 已存在且 size 匹配(或 manifest 未给 size)直接 100%。
     *
     * 本方法顺便清掉 update/ 下其它 versionCode 的 apk。
     */
    fun download(
        ctx: Context,
        info: UpdateInfo,
        onProgress: (pct: Int) -> Unit,
        onDone: (file: File?, error: String?) -> Unit,
    ) {
        Thread {
            try {
                val dir = File(ctx.getExternalFilesDir(null), "update")
                if (!dir.exists() && !dir.mkdirs()) {
                    main.post { onDone(null, "无法创建更新目录") }
                    return@Thread
                }
                // 清掉非当前版本的 apk,及其没下完的 .part(当前版本的 .part 会被重写)
                dir.listFiles()?.filter { it.name.removeSuffix(".part").let { apk -> apk.endsWith(".apk") && apk != apkName(info) } }
                    ?.forEach { runCatching { it.delete() } }
                val out = File(dir, apkName(info))
                // 先写 .part,下完才改名:中途断掉的下载不会被当成完整的 apk
                val part = File(dir, out.name + ".part")
                // When the manifest gives no size, any existing file for this versionCode is
                // reused.
                if (out.exists() && (info.size <= 0 || out.length() == info.size)) {
                    main.post { onProgress(100); onDone(out, null) }
                    return@Thread
                }
                val conn = URL(info.apkUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = CONNECT_TIMEOUT
                conn.readTimeout = READ_TIMEOUT
                conn.instanceFollowRedirects = true
                try {
                    val code = conn.responseCode
                    if (code !in 200..299) {
                        main.post { onDone(null, "下载失败 HTTP $code") }
                        return@Thread
                    }
                    // This is -1 when the server sends no length; progress then reports 0 until
                    // the final 100.
                    val total = conn.contentLengthLong
                    conn.inputStream.use { ins ->
                        FileOutputStream(part).use { fos ->
                            val buf = ByteArray(64 * 1024)
                            var read: Long = 0
                            var lastTs = 0L
                            while (true) {
                                val n = ins.read(buf)
                                // read returns -1 at end of stream, which ends the loop.
                                if (n <= 0) break
                                fos.write(buf, 0, n); read += n
                                val now = System.currentTimeMillis()
                                // 进度回调限频到 200ms 一次
                                if (now - lastTs > 200) {
                                    lastTs = now
                                    // The product is computed in Long before narrowing. Example:
                                    // 2.5 MB of 10 MB read gives 25.
                                    val pct = if (total > 0) (read * 100 / total).toInt() else 0
                                    main.post { onProgress(pct) }
                                }
                            }
                        }
                    }
                } finally {
                    // Runs on the early return for a non-2xx status too.
                    conn.disconnect()
                }
                // The rename happens only after use has closed both streams. A failure throws into
                // the catch below, so the caller gets onDone(null, message).
                if (!part.renameTo(out)) throw IOException("无法保存 ${out.name}")
                main.post { onProgress(100); onDone(out, null) }
            } catch (e: Exception) {
                App.logError("update-download", e)
                main.post { onDone(null, e.message ?: "下载失败") }
            }
        }.start()
    }

    /**
     * The name depends only on versionCode, which ties together the cleanup filter, the reuse
     * check and the .part name.
     */
    private fun apkName(info: UpdateInfo) = "livewatch-v${info.versionCode}.apk"

    /**
     * Android 8.0+ 安装未知来源 APK 前的权限检查。
     * 返回 true:已授予,可以直接拉起安装器;false:系统没授予,需要用户去设置里开。
     */
    fun canInstall(ctx: Context): Boolean {
        // Before API 26 there is no per-app install permission to check, so this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return ctx.packageManager.canRequestPackageInstalls()
    }

    /** 跳到系统「允许安装未知应用」设置页(对本 app)。 */
    fun openInstallSetting(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // runCatching swallows the exception thrown when no activity handles this settings intent.
        runCatching {
            ctx.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * 拉起系统安装器。要求:
     *  1) FileProvider 已配 <external-files-path> 覆盖 getExternalFilesDir(null)
     *  2) Android 8.0+ 须先 canInstall 通过(调用方先确认)
     *
     * 该方法不返回安装结果。
     */
    fun install(ctx: Context, apk: File) {
        // The authority must match the provider declared as packageName + ".fileprovider".
        // getUriForFile throws if the file lies outside the provider's configured paths.
        val uri = FileProvider.getUriForFile(
            ctx, ctx.packageName + ".fileprovider", apk
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI without any storage
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Needed when ctx is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }

    private fun httpGet(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        // Asks intermediate caches not to serve a stale manifest.
        conn.setRequestProperty("Cache-Control", "no-cache")
        return try {
            val code = conn.responseCode
            // check turns this exception into an error string such as "HTTP 404".
            if (code !in 200..299) throw RuntimeException("HTTP $code")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
