package com.cyvorio.downloader

import org.json.JSONObject

/**
 * Unlisted sites throw. Site loading relies on this to reject sites without a policy.
 */
fun ytDlpPolicy(site: String): YtDlpPolicy = when (site) {
    "pornhub", "eporner", "youtube" -> YtDlpPolicy(
        preferMp4 = site == "eporner" || site == "youtube"
    )
    "erome" -> YtDlpPolicy(
        preferMp4 = true,
        unknownResolution = true,
        playlist = true
    )
    "camwhores", "erothots" -> YtDlpPolicy(
        preferMp4 = true,
        unknownResolution = true
    )
    "missav", "recurbate" -> YtDlpPolicy(
        preferMp4 = true,
        unknownResolution = true,
        impersonate = true
    )
    else -> throw IllegalStateException("This website does not use the video extractor.")
}
// Out-of-range heights fall back to the default 720p quality.
fun requestedHeight(height: Int): Int = height.takeIf { it in 144..4320 } ?: 720
fun ytDlpFormat(site: String, resolution: Int): String {
    val policy = ytDlpPolicy(site)
    val height = requestedHeight(resolution)
    // PornHub only uses progressive MP4 formats.
    if (site == "pornhub") {
        return "best[height<=$height][ext=mp4][protocol=https]/" +
            "best[height<=$height][ext=mp4][protocol=http]"
    }
    // Sites with unknown resolution select the best single format.
    if (policy.unknownResolution) return "b"
    // Separate MP4 video with M4A audio is tried first, then a single MP4 file, then any
    // container.
    return if (policy.preferMp4) {
        "bestvideo[height<=$height][ext=mp4]+bestaudio[ext=m4a]/" +
            "best[height<=$height][ext=mp4]/" +
            "bestvideo[height<=$height]+bestaudio/best[height<=$height]"
    } else {
        "bestvideo[height<=$height]+bestaudio/best[height<=$height]"
    }
}
/**
 * A missing codec counts as "none", so the format needs both video and audio.
 */
fun isProgressiveMp4Format(format: JSONObject): Boolean =
    format.optString("ext") == "mp4" &&
        format.optString("protocol") in setOf("http", "https") &&
        format.optString("vcodec", "none") != "none" &&
        format.optString("acodec", "none") != "none"
/**
 * Percent signs are doubled before the template fields are appended, so those fields stay live.
 */
fun albumTemplate(name: String): String =
    mp4Name(name)
        .removeSuffix(".mp4")
        // Escape percent signs so yt-dlp doesn't treat the title as a template.
        .replace("%", "%%") + "_(%(playlist_index)s).%(ext)s"
// True when a line lists a Chrome impersonation target backed by curl_cffi
// that isn't marked unavailable.
fun hasChromeImpersonationTarget(output: String): Boolean =
    output.lineSequence().any { line ->
        line.contains(Regex("(?i)^\\s*chrome(?:[-_][a-z0-9.]+)?\\s+")) &&
            line.contains("curl_cffi", ignoreCase = true) &&
            !line.contains("unavailable", ignoreCase = true)
    }
