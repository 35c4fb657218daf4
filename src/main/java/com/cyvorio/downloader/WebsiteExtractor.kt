/*
 * Turns a page or media URL into downloadable quality options plus a title, picking a strategy
 * from the site's extractor string. fetch does the work and options only returns its list. Direct
 * links are judged by file extension, then by an HLS playlist or a HEAD content type. Page
 * extractors download HTML and gather links from a flashvars block or from tags and a regex scan,
 * then resolve and deduplicate them. The vk path gets an anonymous token and then calls the API,
 * and every MediaHttp client is closed in a finally block.
 */
package com.cyvorio.downloader

import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.jsoup.Jsoup

class WebsiteExtractor {
  suspend fun options(site: Website, input: String, headers: String): List<Quality> = fetch(site, input, headers).options

  suspend fun fetch(site: Website, input: String, headers: String): WebsiteOptions {
    val url = normalizeUrl(input)
    // This check comes before any client is created, so nothing needs closing.
    if (site.extractor == "ytdlp") throw IllegalStateException("${site.label}: yt-dlp on Android has not been verified. Use a direct media URL.")
    if (site.extractor == "vk") return vk(url, site)
    // Only "direct" sends the caller's headers. Every other extractor replaces them with a desktop
    // User-Agent alone.
    val requestHeaders = if (site.extractor == "direct") headers else JSONObject().put("User-Agent", DESKTOP_UA).toString()
    val client = MediaHttp(requestHeaders)
    try {
      if (site.extractor == "direct") {
        val path = url.toHttpUrl().encodedPath.lowercase(Locale.ROOT)
        // A known container extension returns at once without any network request.
        if (listOf(".mp4", ".m4v", ".mov", ".webm", ".mkv").any(path::endsWith)) return WebsiteOptions("", listOf(Quality(url, "Original quality", kind = "direct")))
        // A failed HEAD counts as "not video", because isVideoResponse turns exceptions into
        // false, so the URL is then fetched as a playlist.
        if (path.endsWith(".m3u8") || !isVideoResponse(client, url)) {
          val (finalUrl, playlist) = client.text(url)
          val variants = Hls.qualities(finalUrl, playlist)
          if (variants.isNotEmpty()) return WebsiteOptions("", variants)
          Hls.media(finalUrl, playlist)
          // This uses finalUrl, the location after redirects, rather than the URL that was
          // entered.
          return WebsiteOptions("", listOf(Quality(finalUrl.toString(), "Original quality")))
        }
        // Reached only when HEAD reported a video/ content type.
        return WebsiteOptions("", listOf(Quality(url, "Original quality", kind = "direct")))
      }
      val (finalUrl, html) = client.text(url)
      val found = if (site.extractor == "flashvars") flashvarsPairs(html) else htmlPairs(finalUrl, html)
      // Escaped slashes and &amp; entities are undone before resolving against the page URL.
      // distinctBy keeps the first option for each URL, in discovery order.
      val direct = found.map { (raw, label) ->
        Quality(Hls.resolve(finalUrl, raw.replace("\\/", "/").replace("&amp;", "&")), label, kind = if (raw.contains(".m3u8", true)) "hls" else "direct")
      }.distinctBy { it.url }
      // Flashvars links may redirect; follow them to the final location.
      val options = if (site.extractor == "flashvars") direct.map { option ->
        val redirectClient = MediaHttp(JSONObject().put("User-Agent", DESKTOP_UA).put("Referer", url).toString())
        try {
          // HEAD is tried first, then GET, then the unchanged URL. location yields null on any
          // exception or a blank or missing Location header.
          option.copy(url = redirectClient.location(option, "HEAD") ?: redirectClient.location(option, "GET") ?: option.url)
        } finally {
          redirectClient.close()
        }
      } else direct
      if (options.isEmpty()) throw IllegalStateException("No media links found. This page may require cookies or JavaScript.")
      // Matches come in document order, not selector order. Meta tags give their content attribute
      // and the title element falls back to its text.
      val title = Jsoup.parse(html, finalUrl.toString()).select("meta[property=og:title],meta[name=twitter:title],title")
        .asSequence().map { it.attr("content").ifBlank { it.text() }.trim() }.firstOrNull { it.isNotBlank() } ?: "video"
      // A quoted video_title value in the page's script, in either quote style with escapes
      // allowed, overrides the HTML title.
      val regexTitle = Regex("video_title\\s*:\\s*(['\"])((?:\\\\.|(?!\\1)[\\s\\S])*?)\\1").find(html)?.groupValues?.get(2)?.unescapeMedia()
      return WebsiteOptions(regexTitle ?: title, options)
    } finally {
      client.close()
    }
  }

  private fun flashvarsPairs(html: String): List<Pair<String, String>> {
    // Captures the object body up to the first "};" after "var flashvars =".
    val flashvars = Regex("var\\s+flashvars\\s*=\\s*\\{([\\s\\S]*?)\\};").find(html)?.groupValues?.get(1) ?: throw IllegalStateException("Player configuration not found")
    // Keeps key: 'value' pairs. If a key repeats, the later value wins in associate.
    val values = Regex("(\\w+)\\s*:\\s*(['\"])((?:\\\\.|(?!\\2)[\\s\\S])*?)\\2").findAll(flashvars).associate { it.groupValues[1] to it.groupValues[3].unescapeMedia() }
    // Checks video_alt_url2, then video_alt_url, then video_url. Each label comes from the
    // matching "_text" key, e.g. video_url_text "480p", and defaults to "MP4".
    return listOf("video_alt_url2", "video_alt_url", "video_url").mapNotNull { key -> values[key]?.let { it to (values[key + "_text"] ?: "MP4") } }
  }

  private fun htmlPairs(finalUrl: HttpUrl, html: String): List<Pair<String, String>> {
    // Normalising once here means the tag parse and the regex scan both see the same unescaped
    // text.
    val normalized = html.replace("\\/", "/").replace("\\u0026", "&").replace("&amp;", "&")
    // attr returns an empty string for missing attributes, and those are filtered out.
    val direct = Jsoup.parse(normalized, finalUrl.toString()).select("video, source, a").flatMap { node ->
      listOf("src", "data-src", "data-video-url", "data-url", "href").map(node::attr).filter { it.isNotBlank() }
    }
    // Accepts absolute, protocol-relative and root-relative paths ending in .mp4 or .m3u8, with an
    // optional query string.
    val raw = Regex("(?:(?:https?:)?//|/)[^\\s'\"<>]+?\\.(?:mp4|m3u8)(?:\\?[^\\s'\"<>]*)?", RegexOption.IGNORE_CASE).findAll(normalized).map { it.value }
    // For example, ".../clip_720p.mp4" gets the label "720p". With no resolution match the label
    // is "HLS" or "MP4".
    return (direct.asSequence() + raw).filter { it.contains(".mp4", true) || it.contains(".m3u8", true) }.map { url ->
      val label = Regex("(240|360|480|540|720|1080|1440|2160)p?", RegexOption.IGNORE_CASE).find(url)?.groupValues?.get(1)
        ?.let { "${it}p" } ?: if (url.contains(".m3u8", true)) "HLS" else "MP4"
      url to label
    }.toList()
  }

  private suspend fun isVideoResponse(client: MediaHttp, url: String): Boolean =
    runCatching { client.response(url, method = "HEAD").use { it.header("Content-Type").orEmpty().startsWith("video/") } }.getOrDefault(false)

  private suspend fun MediaHttp.location(option: Quality, method: String): String? = runCatching {
    responseOnce(option.url, method).use { response ->
      response.header("Location")?.takeIf(String::isNotBlank)?.let { Hls.resolve(option.url.toHttpUrl(), it) }
    }
  }.getOrNull()

  private suspend fun vk(url: String, site: Website): WebsiteOptions {
    val client = MediaHttp(websiteHeaders(site))
    try {
      val tokenUrl = "https://login.vk.com/".toHttpUrl().newBuilder()
        .addQueryParameter("act", "get_anonym_token")
        .addQueryParameter("client_id", "YOUR_VK_CLIENT_ID")
        .addQueryParameter("client_secret", "YOUR_VK_CLIENT_SECRET")
        .addQueryParameter("scopes", "audio_anonymous,video_anonymous,photos_anonymous,profile_anonymous")
        .addQueryParameter("isApiOauthAnonymEnabled", "false")
        .addQueryParameter("version", "1")
        .addQueryParameter("app_id", "YOUR_VK_APP_ID")
        .build()
      // getJSONObject and getString throw if data.access_token is absent.
      val token = JSONObject(client.text(tokenUrl.toString()).second).getJSONObject("data").getString("access_token")
      require(token.isNotBlank()) { "VK did not return an anonymous token" }
      // The video id is the part of the URL after its last '-'.
      val referenceId = "-" + url.trimEnd('/').substringAfterLast('-').ifBlank { "" }
      val api = "https://api.vk.com/method/video.getByIds".toHttpUrl().newBuilder()
        .addQueryParameter("v", "5.275")
        .addQueryParameter("client_id", "YOUR_VK_CLIENT_ID")
        .addQueryParameter("videos", referenceId)
        .addQueryParameter("video_fields", "added,episodes,files,image,is_favorite,subtitles,timeline_thumbs,trailer,volume_multiplier")
        .addQueryParameter("access_token", token)
        .build()
      // Only the first returned item is used. An empty items array throws.
      val video = JSONObject(client.text(api.toString()).second).getJSONObject("response").getJSONArray("items").getJSONObject(0)
      val files = video.getJSONObject("files")
      // A key such as mp4_720 becomes "720p". Options sort by ascending height, and non-numeric
      // labels sort as 0.
      val options = files.keys().asSequence().filter { it.contains("mp4_") }.mapNotNull { key ->
        files.optString(key).takeIf(String::isNotBlank)?.let { file ->
          Quality(normalizeUrl(file), key.substringAfterLast('_') + "p", kind = "direct")
        }
      }.sortedBy { it.label.removeSuffix("p").toIntOrNull() ?: 0 }.toList()
      if (options.isEmpty()) throw IllegalStateException("VK did not return any MP4 links")
      return WebsiteOptions(video.optString("title", "video"), options)
    } finally {
      client.close()
    }
  }
}
