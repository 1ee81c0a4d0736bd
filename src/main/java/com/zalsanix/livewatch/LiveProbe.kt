/*
 * Reports whether a room is streaming by requesting its HLS playlist under each candidate day's
 * folder and stopping at the first 2xx reply; hasLive builds the day list from the device clock,
 * and probe makes each request.
 */
package com.zalsanix.livewatch

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// 探测今天+昨天目录（可另加指定日期），GET(~6s)，2xx 即有活流。
object LiveProbe {

	private const val COS_BASE = "https://media-bucket.example"
	private const val TIMEOUT  = 6_000

	// date 为空时只用今天+昨天兜底
	fun hasLive(room: String, date: String? = null): Boolean {
		if (room.isBlank()) return false
		val dates = if (!date.isNullOrBlank())
			// The caller's date goes first, and distinct drops it if it equals today or yesterday,
			// so no folder is fetched twice.
			listOf(date, todayStr(), yestStr()).distinct()
		else
			listOf(todayStr(), yestStr())
		for (d in dates) {
			val url = "$COS_BASE/recordings/live/$d/$room/index.m3u8"
			if (probe(url)) return true
		}
		return false
	}

	private fun probe(url: String): Boolean = try {
		val conn = URL(url).openConnection() as HttpURLConnection
		conn.requestMethod = "GET"
		conn.connectTimeout = TIMEOUT
		conn.readTimeout    = TIMEOUT
		conn.setRequestProperty("Cache-Control", "no-cache")
		val code = conn.responseCode
		conn.disconnect()
		// Any error, timeout or non-2xx code counts as no stream.
		code in 200..299
	} catch (_: Exception) { false }

	private fun todayStr(): String =
		SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().time)

	private fun yestStr(): String {
		val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
		return SimpleDateFormat("yyyyMMdd", Locale.US).format(c.time)
	}
}
