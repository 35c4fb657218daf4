/*
 * Parses HLS playlists in two stages: qualities turns a master playlist into variants sorted by
 * falling bandwidth, and media checks a media playlist and rewrites it to use local files. Both
 * clean the text through lines and make URIs absolute through resolve. media throws UnsupportedHls
 * for live, encrypted or other unsupported playlists. It then names every initialization and media
 * segment asset_<n>, where n is that segment's index in the returned URL list.
 */
package com.cyvorio.downloader

import okhttp3.HttpUrl
import kotlin.math.ceil

object Hls {
    private fun attrs(line: String): Map<String, String> = buildMap {
        // Quoted values may contain commas and lose their quotes, and a repeated key keeps its
        // last value; for example BANDWIDTH=800000,CODECS="a,b" gives BANDWIDTH to 800000 and
        // CODECS to a,b.
        Regex("""([A-Z0-9-]+)=("[^"]*"|[^,]*)""").findAll(line.substringAfter(':')).forEach {
            put(it.groupValues[1], it.groupValues[2].trim('"'))
        }
    }

    private fun lines(text: String): List<String> {
        // A leading byte order mark, surrounding whitespace and blank lines are dropped, so the
        // header check and the prefix tests see bare tags.
        val clean = text.removePrefix("\uFEFF").lines().map(String::trim).filter(String::isNotEmpty)
        require(clean.firstOrNull() == "#EXTM3U") { "The response is not an HLS playlist." }
        return clean
    }

    fun resolve(base: HttpUrl, value: String): String {
        val resolved = base.resolve(value)
        // A null or non-http(s) result fails with IllegalStateException rather than
        // UnsupportedHls.
        check(resolved?.scheme == "https" || resolved?.scheme == "http") { "Invalid HLS URL" }
        return resolved.toString()
    }

    @Throws(UnsupportedHls::class)
    fun qualities(base: HttpUrl, text: String): List<Quality> {
        val parsed = lines(text)
        if (parsed.any { it.startsWith("#EXT-X-MEDIA:") && attrs(it)["TYPE"] == "AUDIO" && attrs(it)["URI"] != null }) {
            throw UnsupportedHls("Separate HLS audio is not supported yet. Use a stream with combined video and audio.")
        }
        var pending: Map<String, String>? = null
        val result = parsed.mapNotNull { line ->
            if (line.startsWith("#EXT-X-STREAM-INF:")) { pending = attrs(line); return@mapNotNull null }
            val info = pending
            // Other tags in between are skipped, as are URIs with no stream tag before them.
            if (line.startsWith('#') || info == null) return@mapNotNull null
            pending = null
            require(info["RESOLUTION"] != null || info["BANDWIDTH"] != null) { "The variant is missing quality information" }
            val bandwidth = info["BANDWIDTH"]?.toLongOrNull() ?: 0L
            // Without RESOLUTION, the label comes from the bandwidth: BANDWIDTH=1500000 gives
            // "1500 kbps".
            Quality(resolve(base, line), info["RESOLUTION"] ?: "${bandwidth / 1000} kbps", bandwidth)
        }
        // A stream tag at the end with no URI after it fails here.
        require(pending == null) { "The variant is missing its URL" }
        require(parsed.none { it.startsWith("#EXT-X-STREAM-INF:") } || result.isNotEmpty())
        return result.sortedByDescending { it.bandwidth }
    }

    @Throws(UnsupportedHls::class)
    fun media(base: HttpUrl, text: String): HlsMedia {
        val lines = lines(text)
        if (lines.any { it.startsWith("#EXT-X-STREAM-INF:") }) throw UnsupportedHls("Select a quality before downloading.")
        if ("#EXT-X-ENDLIST" !in lines) throw UnsupportedHls("Live or unfinished playlists are not supported yet.")
        if (listOf("#EXT-X-BYTERANGE", "#EXT-X-DISCONTINUITY", "#EXT-X-GAP", "#EXT-X-PART", "#EXT-X-SKIP", "#EXT-X-I-FRAMES-ONLY", "#EXT-X-SESSION-KEY", "#EXT-X-DEFINE").any { prefix -> lines.any { it.startsWith(prefix) } }) {
            throw UnsupportedHls("Byte ranges, discontinuities, or advanced HLS features are not supported yet.")
        }
        if (lines.any { it.startsWith("#EXT-X-KEY:") && attrs(it)["METHOD"] != "NONE" }) {
            throw UnsupportedHls("Encrypted HLS (AES-128 or DRM) is not supported yet.")
        }
        val maps = lines.filter { it.startsWith("#EXT-X-MAP:") }
        if (maps.size > 1 || maps.any { attrs(it)["BYTERANGE"] != null }) {
            throw UnsupportedHls("Changing initialization segments or initialization byte ranges are not supported yet.")
        }

        // Rebuild the playlist so that every segment points at a local asset_<n> file
        val assets = mutableListOf<String>()
        val output = mutableListOf("#EXTM3U", "#EXT-X-VERSION:7", "#EXT-X-PLAYLIST-TYPE:VOD")
        var duration = 0.0
        var pendingDuration: Double? = null
        var verifiedSegments = 0
        lines.forEach { line ->
            when {
                line.startsWith("#EXT-X-MAP:") -> {
                    require(verifiedSegments == 0) { "The initialization segment must precede the media segments" }
                    val source = attrs(line)["URI"] ?: error("The initialization segment is missing its URI")
                    // Names use the current asset count, so each asset_<n> matches its index in
                    // assets; a leading map becomes asset_0.mp4.
                    val name = "asset_${assets.size}.mp4"
                    assets += resolve(base, source)
                    output += "#EXT-X-MAP:URI=\"$name\""
                }
                line.startsWith("#EXTINF:") -> {
                    require(pendingDuration == null) { "The segment is missing its URI" }
                    val parsedDuration = line.substringAfter(':').substringBefore(',').toDoubleOrNull()
                    pendingDuration = parsedDuration
                    require(parsedDuration != null && parsedDuration.isFinite() && parsedDuration > 0) { "Invalid segment duration" }
                }
                !line.startsWith('#') -> {
                    val segmentDuration = pendingDuration ?: error("The segment is missing EXTINF")
                    pendingDuration = null
                    // Segments are named m4s when an initialization map exists and ts otherwise.
                    val name = "asset_${assets.size}.${if (maps.isNotEmpty()) "m4s" else "ts"}"
                    assets += resolve(base, line)
                    output += "#EXTINF:$segmentDuration,"
                    output += name
                    duration += segmentDuration
                    verifiedSegments += 1
                }
            }
        }
        require(verifiedSegments > 0 && pendingDuration == null) { "The playlist is empty or truncated" }
        // The target is the longest rewritten duration, rounded up, so 6.006 becomes 7; max()
        // cannot fail because at least one segment passed the check above.
        val target = output.filter { it.startsWith("#EXTINF:") }.map { it.substringAfter(':').substringBefore(',').toDouble() }.max()
        // Index 2 places the tag after the version line and before the playlist type.
        output.add(2, "#EXT-X-TARGETDURATION:${ceil(target).toInt()}")
        output += "#EXT-X-ENDLIST"
        // The local playlist and assets list the files in the same order, and duration is the sum
        // of the segment seconds.
        return HlsMedia(output.joinToString("\n", postfix = "\n"), assets, duration)
    }
}
