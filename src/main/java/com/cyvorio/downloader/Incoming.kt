package com.cyvorio.downloader

/**
 * Defaults match the fallbacks in incomingParameters. hasName stays false when no name or title
 * was supplied.
 */
data class Incoming(
    val url: String = "",
    val name: String = "video.mp4",
    val site: String = "direct",
    val referer: String? = null,
    val note: String = "",
    val refererId: String? = null,
    val mode: String = "m3u8",
    val resolution: Int = 720,
    val title: String? = null,
    val hasName: Boolean = false,
)
