/*
 * Immutable site description: only id, label and referer are required, and the extractor defaults
 * to "ytdlp".
 */
package com.cyvorio.downloader

data class Website(
    val id: String,
    val label: String,
    val referer: String,
    val origin: String = "",
    val extractor: String = "ytdlp",
    val isDefault: Boolean = false,
)
