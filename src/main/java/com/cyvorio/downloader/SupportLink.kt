package com.cyvorio.downloader

/**
 * Private to this file, so only code in this file can create these.
 */
private data class SupportLink(val label: String, val display: String, val url: String)
