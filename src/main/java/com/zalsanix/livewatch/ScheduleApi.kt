/*
 * Fetches one court's matchups as JSON over a blocking HTTP GET and reduces them to a
 * previous/current/next triple. fetch builds the URL, http returns the response body as text,
 * fetch parses each element into Mu, and compute picks the three slots. Every failure path (bad
 * input, network error, parse error, ok=false) ends as a null result. There is no shared mutable
 * state; each call is independent.
 */
package com.zalsanix.livewatch

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * 拉该场地赛制（GET /matchups?code=<code>&court=<court>），
 * 整理成前一场 / 当前场 / 下一场三槽位。
 *
 * 阻塞调用 HttpURLConnection，需在后台线程上运行。
 * 失败返回 null。
 */
object ScheduleApi {

    private const val BASE = "https://scoreboard.example/referee/api"
    /**
     * Both timeouts are in milliseconds: 10 s to connect, 20 s per read.
     */
    private const val CONNECT_TIMEOUT = 10_000
    private const val READ_TIMEOUT = 20_000

    // “正在打”的状态，用来定位当前场
    private val LIVE = setOf("ongoing", "paused", "end_prompt")

    /** 一场比赛的精简信息。 */
    data class Mu(
        val id: String,
        val matchNo: Int,
        val status: String,
        val scoreA: Int,
        val scoreB: Int,
        val winner: String?,
        val teamAName: String,               // team_a_name（可能为空）
        val teamBName: String,
        val teamAPlayers: List<String>,
        val teamBPlayers: List<String>,
    ) {
        // Falls back to the player names when the team name is blank, e.g. blank name with players
        // ["Li","Wang"] gives "Li/Wang".
        val teamA: String get() = if (teamAName.isBlank()) teamAPlayers.joinToString("/") else teamAName
        val teamB: String get() = if (teamBName.isBlank()) teamBPlayers.joinToString("/") else teamBName
    }

    /** 三槽位：前一场已打完、当前正在打、下一场待打；缺的槽位为 null */
    data class Schedule(val prev: Mu?, val cur: Mu?, val next: Mu?)

    fun fetch(code: String, court: Int): Schedule? {
        /**
         * Rejects bad arguments before any network call is made.
         */
        if (code.isBlank() || court <= 0) return null
        val url = "$BASE/matchups?code=${enc(code)}&court=$court"
        /**
         * http also returns the body of a non-2xx response, so that text still reaches the parser;
         * the ok flag below turns it into null.
         */
        val resp = http("GET", url, null, null) ?: return null
        return try {
            val root = JSONObject(resp)
            // This return exits fetch itself with null, not just the try expression.
            if (!root.optBoolean("ok", false)) return null
            // A successful reply without a matchups array yields an all-empty Schedule rather than
            // null.
            val arr = root.optJSONArray("matchups") ?: return Schedule(null, null, null)
            val list = ArrayList<Mu>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(Mu(
                    id = o.optString("id", ""),
                    matchNo = o.optInt("match_no", 0),
                    status = o.optString("status", ""),
                    scoreA = o.optInt("score_a", 0),
                    scoreB = o.optInt("score_b", 0),
                    winner = if (o.isNull("winner")) null else o.optString("winner", null),
                    teamAName = o.optString("team_a_name", ""),
                    teamBName = o.optString("team_b_name", ""),
                    teamAPlayers = strList(o.optJSONArray("team_a_players")),
                    teamBPlayers = strList(o.optJSONArray("team_b_players")),
                ))
            }
            compute(list)
        } catch (e: Exception) {
            // Any element that is not an object, or any other JSON error, lands here: it is logged
            // and the whole fetch returns null.
            App.logError("schedule-parse", e)
            null
        }
    }

    // 按列表顺序定位 prev/cur/next
    private fun compute(list: List<Mu>): Schedule {
        var prev: Mu? = null
        var cur: Mu? = null
        var next: Mu? = null
        for (m in list) {
            when {
                // Example: statuses done, done, ongoing, pending, pending give prev = second done,
                // cur = ongoing, next = first pending. Any status that is neither done nor live,
                // including blank, counts as a next candidate.
                m.status == "done" -> prev = m                        // 已打完：取列表中最后一场
                m.status in LIVE -> if (cur == null) cur = m          // 正在打：取第一场
                else -> if (next == null) next = m                    // 其余：取第一场作为下一场
            }
        }
        return Schedule(prev, cur, next)
    }

    private fun strList(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = ArrayList<String>(a.length())
        for (i in 0 until a.length()) {
            val s = a.optString(i, "")
            // Blank or non-string player entries are dropped, so a team's list may be shorter than
            // the array.
            if (s.isNotBlank()) out.add(s)
        }
        return out
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** 阻塞发轻量 HTTP。返回响应正文（无正文为空串）；状态码非 2xx 时记日志；异常记日志返回 null。 */
    private fun http(method: String, url: String, body: ByteArray?, contentType: String?): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                instanceFollowRedirects = true
                if (body != null) {
                    doOutput = true
                    if (contentType != null) setRequestProperty("Content-Type", contentType)
                    setFixedLengthStreamingMode(body.size)
                    outputStream.use { it.write(body) }
                }
            }
            // Reading responseCode is what sends the request and waits for the reply.
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null, so the result falls back to the empty string.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) App.log("schedule", "http $code $method $url → $text")
            text
        } catch (e: Exception) {
            App.logError("schedule-http", e)
            null
        } finally {
            // Runs on both success and failure paths.
            conn?.disconnect()
        }
    }
}
