package com.cyvorio.downloader

// Per-website options for yt-dlp format selection.
data class YtDlpPolicy(
    val preferMp4: Boolean,
    val unknownResolution: Boolean = false,
    val playlist: Boolean = false,
    val impersonate: Boolean = false
)
