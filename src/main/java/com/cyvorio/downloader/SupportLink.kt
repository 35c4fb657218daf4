package com.cyvorio.downloader

/**
 * One entry of assets/support.json, read by HelpAndSupport.
 */
internal data class SupportLink(val label: String, val display: String, val url: String)
