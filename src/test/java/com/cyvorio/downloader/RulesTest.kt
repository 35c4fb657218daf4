/*
 * Plain JVM tests of the app's pure rules, run without Robolectric: HLS playlist parsing and
 * refusal, decoding of incoming link parameters, header building, quality choice, file names and
 * HTTP 403 detection. Each test calls the functions directly and checks their results or the
 * exceptions they throw.
 */
package com.cyvorio.downloader

import java.util.Base64
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Relative segments resolve against its folder: "seg0.ts" gives /path/seg0.ts and
     * "/abs/seg1.ts" the host root.
     */
    private val base = "https://cdn.example/path/index.m3u8".toHttpUrl()

    @Test
    fun hlsMediaPlaylistsAreRewrittenToLocalAssetsAndUnsupportedOnesRefused() {
        val media = Hls.media(base, "#EXTM3U\n#EXTINF:2.5,\nseg0.ts\n#EXTINF:3.5,\n/abs/seg1.ts\n#EXT-X-ENDLIST\n")
        assertEquals(listOf("https://cdn.example/path/seg0.ts", "https://cdn.example/abs/seg1.ts"), media.assets)
        // The sum of the EXTINF values, 2.5 + 3.5 = 6.0.
        assertEquals(6.0, media.duration, 0.0)
        assertEquals("asset_1.ts", media.assetName(1))
        // The longest segment, 3.5 s, rounded up to 4.
        assertTrue(media.localPlaylist.contains("#EXT-X-TARGETDURATION:4"))

        fun refused(text: String) = assertThrows(UnsupportedHls::class.java) { Hls.media(base, text) }.message
        // Without EXT-X-ENDLIST the playlist counts as live or unfinished.
        assertEquals("Live or unfinished playlists are not supported yet.", refused("#EXTM3U\n#EXTINF:2,\na.ts\n"))
        assertEquals("Encrypted HLS (AES-128 or DRM) is not supported yet.",
            refused("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:2,\na.ts\n#EXT-X-ENDLIST\n"))
        // A master playlist passed as media asks for a quality choice.
        assertEquals("Select a quality before downloading.", refused("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv.m3u8\n"))
    }

    @Test
    fun hlsVariantsSortByBandwidthAndSeparateAudioIsRefused() {
        val variants = Hls.qualities(base, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\nhigh.m3u8\n")
        // Highest bandwidth first; a variant without RESOLUTION is labelled in kbps, 800000 giving
        // "800 kbps".
        assertEquals(listOf("1280x720", "800 kbps"), variants.map { it.label })
        assertEquals("hls", variants.first().kind)
        assertThrows(UnsupportedHls::class.java) {
            // An audio rendition in EXT-X-MEDIA is refused.
            Hls.qualities(base, "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,URI=\"a.m3u8\"\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv.m3u8\n")
        }
    }

    @Test
    fun incomingParametersDecodeBase64AndTurnSeparateAudioIntoANote() {
        val data = Base64.getUrlEncoder().withoutPadding().encodeToString("https://cdn.example/a.mp4?x=1".toByteArray())
        val link = incomingParameters(mapOf("data" to data, "site" to "VK", "resolution" to "1080p", "title" to "VGl0bGU")::get)
        // The site is lowercased ("VK" to "vk") and "1080p" becomes 1080.
        assertEquals(listOf("https://cdn.example/a.mp4?x=1", "vk", 1080, "Title", true), listOf(link.url, link.site, link.resolution, link.name, link.hasName))

        val audio = incomingParameters(mapOf("url" to "https://cdn.example/v.mp4", "audio_url" to "https://cdn.example/a.m4a")::get)
        // With audio_url present the link is emptied and only the note remains.
        assertEquals("", audio.url)
        assertEquals("Separate audio/video merging is not supported in this app.", audio.note)
    }

    @Test
    fun headersDeriveTheOriginAndRefuseManagedOnes() {
        val headers = JSONObject(headerJson("https://site.example:8443/watch", "", "X-Token: 1\nuser-agent: Test"))
        // The origin keeps the referer's scheme, host and port.
        assertEquals("https://site.example:8443", headers.getString("Origin"))
        assertEquals("Test", headers.getString("user-agent"))
        // A header keeps the case it was given in; no User-Agent with other casing is added.
        assertFalse(headers.has("User-Agent"))
        // Range is refused as a header the app sets itself, and a line without a colon is refused
        // too.
        assertThrows(IllegalArgumentException::class.java) { headerJson("", "", "Range: bytes=0-") }
        assertThrows(IllegalArgumentException::class.java) { headerJson("", "", "no colon") }
    }

    @Test
    fun qualityChoiceNamesAndHttp403Detection() {
        val options = listOf("1080p", "480p", "360p").map { Quality("https://cdn.example/$it.mp4", it) }
        // With no label asked for, 720 picks 480p, the highest option not above it.
        assertEquals("480p", browserQuality(options, null, 720)!!.label)
        // A requested "360" wins over the 1080 target.
        assertEquals("360p", browserQuality(options, "360", 1080)!!.label)
        // Trimmed, with the slash turned into a space and the extension lowercased.
        assertEquals("a b.mp4", mp4Name(" a/b.MP4 "))
        assertTrue(hasHttp403Error("", "java.lang.IllegalStateException: HTTP 403"))
        // "4030" does not count as 403.
        assertFalse(hasHttp403Error("HTTP 4030", ""))
        assertEquals("b", ytDlpFormat("erome", 1080))
    }
}
