/*
 * Builds the list of download website presets from a bundled JSON asset and provides the helpers
 * used when fetching: request header JSON, rewriting of short share URLs, and unescaping of media
 * URLs taken from page source. loadDownloadWebsites reads the asset and parseDownloadWebsites
 * validates it. Each entry's extractor engine comes from its id alone, and the fixed direct preset
 * is put first. A config id that is neither a special engine nor covered by a yt-dlp policy makes
 * the whole parse fail.
 */
package com.cyvorio.downloader

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

// Pseudo-website for URLs downloaded directly, without a preset.
val directWebsite = Website("direct", "No preset", "", extractor = "direct")
/**
 * Unlisted ids fall through to ytDlpPolicy, which throws IllegalStateException for ids without a
 * policy, so one unsupported entry aborts loading.
 */
private fun websiteEngine(id: String) = when (id) {
    "thothub" -> "html"
    "fikfap" -> "html"
    "whoreshub" -> "html"
    "vk" -> "vk"
    "porntrex" -> "flashvars"
    else -> {
        // Every non-special site must resolve to an explicit yt-dlp media policy.
        ytDlpPolicy(id)
        "ytdlp"
    }
}
/**
 * Expects a top-level object with a "websites" array; getString throws JSONException when id or
 * label is missing, while referer, origin and default fall back to empty or false.
 */
fun parseDownloadWebsites(text: String): List<Website> {
    val array = JSONObject(text).getJSONArray("websites")
    val sites = (0 until array.length()).map { index ->
        val site = array.getJSONObject(index)
        val id = site.getString("id")
        Website(
            id = id,
            label = site.getString("label"),
            referer = site.optString("referer", ""),
            origin = site.optString("origin", ""),
            extractor = websiteEngine(id),
            isDefault = site.optBoolean("default", false)
        )
    }

    require(sites.isNotEmpty()) { "Download website config is empty." }
    // Comparing the distinct count with the full count catches any repeated id, e.g. ids a, b, a
    // give 2 against 3.
    require(sites.map(Website::id).distinct().size == sites.size) {
        "Download website config contains duplicate IDs."
    }
    // Zero defaults is accepted; only two or more are rejected.
    require(sites.count(Website::isDefault) <= 1) {
        "Download website config contains multiple defaults."
    }
    return sites
}
fun loadDownloadWebsites(context: Context): List<Website> {
    val text = context.assets.open("download-websites.json").bufferedReader().use {
        it.readText()
    }
    // The direct preset is added after validation, so it is never checked against config ids.
    return listOf(directWebsite) + parseDownloadWebsites(text)
}
fun websiteHeaders(site: Website): String = JSONObject()
    .put("User-Agent", DESKTOP_UA)
    .apply {
        // Blank values are left out, so a site with no referer or origin yields only the
        // User-Agent header.
        if (site.referer.isNotBlank()) put("Referer", site.referer)
        if (site.origin.isNotBlank()) put("Origin", site.origin)
    }
    .toString()
// Shareable PornHub short URLs are rewritten to the long-form view_video.php URL.
fun normalizeUrl(input: String): String = input.trim().toHttpUrl().let { url ->
    if ((url.host == "pornhub.com" || url.host.endsWith(".pornhub.com")) &&
        url.pathSegments.firstOrNull() == "shorties"
    ) {
        // A path like /shorties/abc?x=1 becomes /view_video.php?viewkey=abc, dropping the old
        // query; toHttpUrl throws IllegalArgumentException for input that isn't an http or https
        // URL.
        val key = url.pathSegments.getOrNull(1)?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("PornHub short URL is missing a viewkey")
        url.newBuilder()
            .encodedPath("/view_video.php")
            .query(null)
            .addQueryParameter("viewkey", key)
            .build()
            .toString()
    } else url.toString()
}
// Decodes the JavaScript string escapes and &amp; entities found in page HTML.
fun String.unescapeMedia(): String = Regex("\\\\u([0-9a-fA-F]{4})").replace(this) {
    it.groupValues[1].toInt(16).toChar().toString()
}
    .replace("\\/", "/")
    .replace("\\'", "'")
    .replace("\\\"", "\"")
    .replace("&amp;", "&")
