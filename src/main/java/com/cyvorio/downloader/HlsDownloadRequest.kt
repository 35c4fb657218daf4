/*
 * Request data for an HLS download; kind defaults to hls and resolution to 720.
 */
package com.cyvorio.downloader

internal data class HlsDownloadRequest(
    val name: String,
    val headers: String,
    val destination: String,
    val kind: String = "hls",
    val website: String = "",
    val sourceUrl: String = "",
    val resolution: Int = 720
)
