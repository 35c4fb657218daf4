package com.cyvorio.downloader

/**
 * A download job and its progress.
 */
data class DownloadJob(
    val id: String,
    val url: String,                      // the URL to fetch
    val name: String,
    val kind: String,
    val headers: String,
    val destination: String = "",         // destination choice used when the job was queued
    val audioUrl: String = "",            // separate audio URL; "" if none
    val state: String = "queued",
    val done: Int = 0,
    val total: Int = 0,
    val bytes: Long = 0,                  // bytes written
    val speed: Long = 0,
    val error: String = "",
    val details: String = "",             // human-readable status line
    val resultUri: String = "",
    val created: Long = System.currentTimeMillis(),
    val website: String = "",
    val resolution: Int = 720,            // requested target resolution
    val sourceUrl: String = "",
    val resultUris: String = "",
    val eta: String = "",
)
