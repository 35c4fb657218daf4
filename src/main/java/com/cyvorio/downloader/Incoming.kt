/*
 * Turns an Android share intent or a cyvorio-scheme link into an Incoming download request.
 * incoming picks the source of the link and hands its query lookup to incomingParameters.
 * incomingParameters reads the named values and passes text values through decodeParameter.
 * decodeParameter undoes URL-safe Base64 and keeps whichever charset reading decodedScore rates
 * highest. mp4Name turns a supplied name into a file name that ends in .mp4.
 */
package com.cyvorio.downloader

import android.content.Intent
import android.net.Uri

import java.util.Base64

/**
 * Defaults describe an m3u8 job at 720; hasName is true only when a name or title was actually
 * supplied.
 */
data class Incoming(
    val url: String = "",
    val name: String = "video.mp4",
    val site: String = "direct",
    val referer: String? = null,
    val note: String = "",
    val refererId: String? = null,
    val mode: String = "m3u8",
    val resolution: Int = 720,
    val title: String? = null,
    val hasName: Boolean = false,
)

// Rates how plausible a decoded string looks; Cyrillic and alphanumerics score highest.
private fun decodedScore(value: String): Int {
    var score = 0
    value.forEach { character ->
        score += when {
            character in '\u0400'..'\u04FF' -> 4
            character in 'A'..'Z' || character in 'a'..'z' || character in '0'..'9' -> 2
            character.isWhitespace() || character in "-_.()[]&,!'" -> 1
            character == '\uFFFD' -> -10
            else -> -1
        }
    }
    return score - if (value.any { it.code < 32 }) 30 else 0
}

fun decodeParameter(value: String?): String? {
    if (value.isNullOrBlank()) return null
    val clean = value.trim()
    return runCatching {
        // Spaces become '+' because a '+' in a query may arrive as a space; '-' and '_' map the
        // URL-safe alphabet onto the standard one. Padding rounds up to a multiple of four, so a
        // length of 6 gets two '='.
        val normalized = clean.replace(' ', '+').replace('-', '+').replace('_', '/')
        val padded = normalized.padEnd((normalized.length + 3) / 4 * 4, '=')
        val bytes = Base64.getDecoder().decode(padded)
        // Each charset reading is trimmed and empty ones are dropped; if none remain, or decoding
        // throws, the trimmed input is returned unchanged.
        listOf(Charsets.UTF_8, Charsets.UTF_16LE, Charsets.UTF_16BE)
            .map { String(bytes, it).trim() }
            .filter { it.isNotEmpty() }
            .maxByOrNull(::decodedScore) ?: clean
    }.getOrDefault(clean)
}

fun incoming(intent: Intent?): Incoming? {
    if (intent?.action == Intent.ACTION_SEND) {
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
        // A vidquickly link found anywhere in shared text wins; otherwise the first http(s) URL is
        // used, or else the whole trimmed text.
        val compact = Regex("vidquickly://[^\\s]+", RegexOption.IGNORE_CASE).find(text)?.value
        if (compact != null) {
            val uri = Uri.parse(compact)
            return incomingParameters(uri::getQueryParameter)
        }
        return Incoming(
            url = Regex("https?://[^\\s]+", RegexOption.IGNORE_CASE).find(text)?.value
                ?: text.trim(),
        )
    }
    val uri = intent?.data ?: return null
    if (uri.scheme != "cyvorio") return null
    return incomingParameters(uri::getQueryParameter)
}

fun incomingParameters(parameter: (String) -> String?): Incoming {
    val mode = parameter("mode")?.lowercase() ?: "m3u8"
    // The first of website, site and service that is present is used, lowercased.
    val site = listOf("website", "site", "service").firstNotNullOfOrNull(parameter)?.lowercase()
        ?: "direct"
    val data = decodeParameter(parameter("data"))
    val videoUrl = decodeParameter(parameter("video_url"))
    val encodedName = parameter("file_name")
    // file_name takes priority over name; the file name falls back to the title and then to
    // video.mp4.
    val suppliedName = decodeParameter(encodedName ?: parameter("name"))
    val suppliedTitle = decodeParameter(parameter("title"))
    val suppliedFileName = suppliedName ?: suppliedTitle ?: "video.mp4"
    // Only m3u8 or download jobs without an audio_url get a URL; anything else returns an empty
    // URL with an explanatory note.
    if (mode in listOf("m3u8", "download") && parameter("audio_url").isNullOrBlank()) {
        return Incoming(
            url = data ?: parameter("url") ?: videoUrl ?: "",
            name = suppliedFileName,
            site = site,
            referer = decodeParameter(parameter("referer")),
            refererId = parameter("referer_id") ?: parameter("referrer_id"),
            mode = mode,
            resolution = Regex("^[+-]?\\d+").find(parameter("resolution") ?: "")
                ?.value?.toIntOrNull() ?: 720,
            title = suppliedTitle,
            hasName = suppliedName != null || suppliedTitle != null,
        )
    }
    return Incoming(
        name = suppliedFileName,
        note = "Separate audio/video merging is not supported in this app.",
    )
}

/**
 * Example: " My:clip.MP4 " loses its extension, the colon becomes a space, and the result is "My
 * clip.mp4".
 */
fun mp4Name(input: String): String {
    val base = input.trim()
        .replace(Regex("(?i)\\.mp4$"), "")
        .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .trimEnd('.')
        .take(120)
        .ifBlank { "video" }
    return "$base.mp4"
}

/**
 * Exact, case-sensitive match against a fixed set of ten site identifiers; incomingParameters
 * already lowercases site.
 */
fun browserUsesSuppliedData(site: String) =
    site in setOf(
        "eporner", "whoreshub", "fikfap", "pornhub", "youtube",
        "camwhores", "erome", "erothots", "missav", "recurbate",
    )
