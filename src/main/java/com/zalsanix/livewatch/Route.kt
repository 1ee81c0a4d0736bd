/*
 * One camera stream's role, label, poster and playlist URL, with a live flag defaulting to false.
 */
package com.zalsanix.livewatch

internal data class Route(
	val role: String,
	val cam: Int,
	val label: String,
	val posterUrl: String,
	// HLS 流地址
	val m3u8Url: String,
	// 该流是否正在推
	val hasLive: Boolean = false
)
