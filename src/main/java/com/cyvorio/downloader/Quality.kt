package com.cyvorio.downloader

data class Quality(
    val url: String,
    val label: String,
    val bandwidth: Long = 0L,
    val kind: String = "hls",
)
