/*
 * Exception whose summary is also its message, with an optional underlying cause.
 */
package com.cyvorio.downloader

class DownloadFailure(val summary: String, cause: Throwable? = null) : Exception(summary, cause)
