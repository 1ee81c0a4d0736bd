/*
 * Asks the scores server for the current matchup of an event code and court, and works out which
 * side of the court holds the serving player. fetchServeSide builds the URL, does a GET and passes
 * the body to parse. Any bad input, non-2xx status, network error or unmatched id gives an empty
 * string instead of an exception. camOfServeSide then maps that side string to a number.
 */
package com.zalsanix.livewatch

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 请求比赛端 GET /referee/api/current-matchup?code=&court=
 * 得到发球方 -> left/right。
 */
object ServeApi {
    private const val TAG = "serve-api"
    private const val BASE = "https://scores.example/referee/api"
    private const val CONNECT_TIMEOUT = 6000
    private const val READ_TIMEOUT = 8000

    /** 返回 "left" / "right" / ""(未知) */
    fun fetchServeSide(code: String, court: Int): String {
        // A blank code or a court of zero or less returns "" without any network call.
        if (code.isBlank() || court <= 0) return ""
        val url = "$BASE/current-matchup?code=${enc(code)}&court=$court"
        var httpCon: HttpURLConnection? = null
        return try {
            httpCon = URL(url).openConnection() as HttpURLConnection
            httpCon.requestMethod = "GET"
            httpCon.connectTimeout = CONNECT_TIMEOUT
            httpCon.readTimeout = READ_TIMEOUT
            httpCon.instanceFollowRedirects = true
            httpCon.setRequestProperty("Cache-Control", "no-cache")
            val status = httpCon.responseCode
            // Any status outside 200..299 is logged and treated as unknown; the finally block
            // still disconnects.
            if (status !in 200..299) {
                Log.w(TAG, "http $status $url")
                return ""
            }
            val body = httpCon.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            parse(body)
        } catch (e: Exception) {
            Log.w(TAG, "fetchServeSide err ${e.message}")
            ""
        } finally {
            try {
                httpCon?.disconnect()
            } catch (ignored: Exception) {
            }
        }
    }

    private fun parse(body: String): String {
        val root = try { JSONObject(body) } catch (e: Exception) { return "" }
        if (!root.optBoolean("ok", true)) return ""
        // The matchup object may sit under "matchup", under "data", or be the root itself, and the
        // first one found is used.
        val mu = root.optJSONObject("matchup") ?: root.optJSONObject("data") ?: root
        val positions = mu.optJSONObject("positions") ?: return ""
        val serverId = run {
            val s = mu.optJSONObject("server")
            val id = s?.optString("id")?.takeIf { it.isNotBlank() } ?: mu.optString("server_id").takeIf { it.isNotBlank() }
            id ?: mu.optString("server_id")
        }
        if (serverId.isNullOrBlank()) return ""
        // A position may be a plain value or an object. For an object, "id" is used, then
        // "player_id", then the object's own JSON text.
        fun idOf(key: String): String {
            val v = positions.opt(key) ?: return ""
            return when (v) {
                is JSONObject -> v.optString("id", "").ifBlank { v.optString("player_id", "") }.ifBlank { v.toString().trim() }
                else -> v.toString().trim()
            }
        }
        val left = listOf(idOf("left_court_left_player"), idOf("left_court_right_player"))
        val right = listOf(idOf("right_court_right_player"), idOf("right_court_left_player"))
        // The left side is checked first. For example, if server "7" is left_court_right_player,
        // the result is "left", even if 7 also appears on the right.
        return when {
            serverId in left -> "left"
            serverId in right -> "right"
            else -> ""
        }
    }

    /**
     * "left" gives 5 and "right" gives 6. Anything else, including "", gives 0.
     */
    fun camOfServeSide(side: String): Int = when (side) {
        "left" -> 5; "right" -> 6; else -> 0
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
