// Stand-in for youtubedl-android's YoutubeDLRequest (not served by the registry): the URLs and
// the yt-dlp options, in the order they were added.
package com.yausername.youtubedl_android

class YoutubeDLRequest(private val urls: List<String>) {
    constructor(url: String) : this(listOf(url))

    private val options = mutableListOf<String>()

    fun addOption(option: String): YoutubeDLRequest = apply { options += option }

    fun addOption(option: String, argument: String): YoutubeDLRequest = apply { options += listOf(option, argument) }

    fun addOption(option: String, argument: Number): YoutubeDLRequest = addOption(option, argument.toString())

    fun arguments(): List<String> = options + urls
}
