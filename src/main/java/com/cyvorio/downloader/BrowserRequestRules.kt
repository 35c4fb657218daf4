/*
 * Builds a repeatable request id and picks a quality option, first by title, then by the height
 * read from its label.
 */
package com.cyvorio.downloader

import java.util.UUID

fun downloadRequestId(mode: String, site: String, url: String): String {
    // Newlines keep the fields apart and the URL is trimmed, so the same inputs always hash to the
    // same name-based UUID.
    val data = "$mode\n$site\n${url.trim()}".toByteArray(Charsets.UTF_8)
    return UUID.nameUUIDFromBytes(data).toString()
}

private fun labelHeight(quality: Quality): Int? =
    Regex("\\d+").find(quality.label)?.value?.toIntOrNull()

fun browserQuality(options: List<Quality>, title: String?, resolution: Int): Quality? {
    if (!title.isNullOrBlank()) {
        options.firstOrNull { it.label.contains(title, ignoreCase = true) }?.let { return it }
    }
    val wanted = requestedHeight(resolution)
    options.firstOrNull { labelHeight(it) == wanted }?.let { return it }
    // A label with no digits counts as Int.MAX_VALUE here, so it is skipped; otherwise the tallest
    // height not above wanted wins, else the first option.
    return options
        .filter { (labelHeight(it) ?: Int.MAX_VALUE) <= wanted }
        .maxByOrNull { labelHeight(it) ?: 0 }
        ?: options.firstOrNull()
}
