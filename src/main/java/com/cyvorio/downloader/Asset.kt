/*
 * Holds one file of a job: its position, URL, size and SHA-256 text.
 */
package com.cyvorio.downloader

data class Asset(val jobId: String, val ordinal: Int, val url: String, val size: Long = 0, val sha256: String = "")
