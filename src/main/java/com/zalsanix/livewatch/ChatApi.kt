/*
 * Wraps the chat server's HTTP endpoints for sending text and voice messages, polling for new ones
 * and finding an open room. Each public call builds a query string from URL-encoded values, goes
 * through http, then reads the JSON reply with org.json. http turns any exception into null and
 * returns the body for both success and error codes, so the parsers decide what failure means: an
 * empty list, null, or a PostResult carrying an error text. All calls block.
 */
package com.zalsanix.livewatch

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 聊天室的服务端交互：发消息 / 轮询拉消息 / 查当前房间。
 *
 * 协议：
 *   POST /rec/chat?room=&type=text&name=&text=        → {ok,msg:{id,...}}
 *   POST /rec/chat?room=&type=voice&name=&dur=(秒)     → 同上
 *   GET  /rec/chat?room=&since=<id>                   → {msgs:[...]}
 *   GET  /rec/rooms                                    → {rooms:[{room,ended,segs,age}]} 取未结束者
 *
 * 函数均阻塞式，调用方须放后台线程；网络/解析失败一律吞掉返回空，计入诊断日志。
 */
object ChatApi {
    const val BASE = "https://api.chatroom.example"
    private const val CONNECT_TIMEOUT = 10_000
    private const val READ_TIMEOUT = 20_000

    /** 一条聊天消息。text 类用 text；voice 类用 url+dur 秒。 */
    data class Msg(
        val id: Int,
        val type: String,
        val name: String,
        val text: String,
        val url: String,
        val dur: String,
        /** 时间戳；缺省为 0。 */
        val ts: Double,
    )

    /** GET /rec/rooms 里的一项。 */
    data class Room(val room: String, val ended: Boolean, val segs: Int, val age: Double?)

    /**
     * On success, id comes from the server's msg and error is null. On any failure, id is 0 and
     * error holds a message to show.
     */
    data class PostResult(val id: Int, val error: String?)

    /** 发文字。 */
    fun postText(room: String, name: String, text: String): PostResult {
        /**
         * Even the text travels in the query string, so this POST carries no body.
         */
        val q = "room=${enc(room)}&type=text&name=${enc(name)}&text=${enc(text)}"
        return parsePost(http("POST", "$BASE/rec/chat?$q", null, null))
    }

    /** 发语音。dur 毫秒→服务端要秒。 */
    fun postVoice(room: String, name: String, durMs: Long, file: File): PostResult {
        // Rounds to the nearest second with a floor of 1: 1499 ms gives 1, 1500 ms gives 2, and
        // 200 ms gives 0, which is raised to 1.
        val dur = ((durMs + 500) / 1000).coerceAtLeast(1)
        val q = "room=${enc(room)}&type=voice&name=${enc(name)}&dur=$dur"
        // The whole recording is read into memory, and an error while reading the file is not
        // caught here, so it reaches the caller.
        val bytes = file.readBytes()
        val resp = http("POST", "$BASE/rec/chat?$q", bytes, "application/octet-stream")
        App.log("chat", "postVoice room=$room bytes=${bytes.size}")
        return parsePost(resp)
    }

    /** 拉 since 之后的新消息。since=0 拉全量。无/失败返回空列表。 */
    fun fetch(room: String, since: Int): List<Msg> {
        // A failed request and an empty room both yield an empty list.
        val resp = http("GET", "$BASE/rec/chat?room=${enc(room)}&since=$since", null, null) ?: return emptyList()
        return try {
            val arr = JSONObject(resp).optJSONArray("msgs") ?: return emptyList()
            val out = ArrayList<Msg>(arr.length())
            for (i in 0 until arr.length()) {
                // If any entry is not an object, the catch returns an empty list and discards the
                // entries already parsed.
                val o = arr.getJSONObject(i)
                out += Msg(
                    id = o.optInt("id"),
                    type = o.optString("type", "text"),
                    name = o.optString("name", ""),
                    text = o.optString("text", ""),
                    url = o.optString("url", ""),
                    dur = o.optString("dur", ""),
                    ts = o.optDouble("ts", 0.0),
                )
            }
            out
        } catch (e: Exception) { App.logError("chat-fetch", e); emptyList() }
    }

    /** /rec/rooms 中第一个未结束的房间（如有）。 */
    fun currentRoom(): Room? {
        val resp = http("GET", "$BASE/rec/rooms", null, null) ?: return null
        return try {
            val arr = JSONObject(resp).optJSONArray("rooms") ?: return null
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A room whose ended flag is missing counts as open.
                if (!o.optBoolean("ended", false)) {
                    return Room(
                        room = o.optString("room"),
                        ended = false,
                        segs = o.optInt("segs"),
                        age = if (o.isNull("age")) null else o.optDouble("age"),
                    )
                }
            }
            null
        } catch (e: Exception) { App.logError("chat-rooms", e); null }
    }

    private fun parsePost(body: String?): PostResult {
        if (body.isNullOrBlank()) return PostResult(0, "网络无响应")
        return try {
            val o = JSONObject(body)
            if (o.optBoolean("ok", false)) {
                // A reply with ok true but no msg object still counts as sent, with id 0.
                PostResult(o.optJSONObject("msg")?.optInt("id", 0) ?: 0, null)
            } else {
                PostResult(0, o.optString("error", "发送失败"))
            }
        } catch (e: Exception) { PostResult(0, "返回异常") }
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** 通用 HTTP：GET 无体；POST 若 body!=null 写入；返回响应文本（仅 2xx/错体），异常返回 null。 */
    private fun http(method: String, url: String, body: ByteArray?, contentType: String?): String? {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = READ_TIMEOUT
            conn.instanceFollowRedirects = true
            if (body != null) {
                conn.doOutput = true
                if (contentType != null) conn.setRequestProperty("Content-Type", contentType)
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            // Error responses return their body rather than null so that parsePost can show the
            // server's error field. A missing error stream becomes an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) App.log("chat", "http $code $method $url → $text")
            return text
        } catch (e: Exception) {
            App.logError("chat-http", e)
            return null
        } finally {
            conn?.disconnect()
        }
    }
}
