// Stand-in for the device's MediaExtractor: Robolectric's shadow only knows data registered with
// it, so this one registers what ffprobe reads from the real file (each track's type and
// duration, and the first video sample) before the extractor opens it.
package com.cyvorio.downloader.host

import android.media.MediaExtractor
import android.media.MediaFormat
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@Implements(MediaExtractor::class)
class RealFileMediaExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_streams", "-show_format", "-of", "json", path).start()
        val json = JSONObject(probe.inputStream.bufferedReader().readText().ifBlank { "{}" })
        probe.waitFor()
        val formatDuration = json.optJSONObject("format")?.optString("duration")?.toDoubleOrNull()
        val streams = json.optJSONArray("streams")
        val source = DataSource.toDataSource(path)
        reset()
        for (index in 0 until (streams?.length() ?: 0)) {
            val stream = streams!!.getJSONObject(index)
            val type = stream.optString("codec_type")
            if (type != "video" && type != "audio") continue
            val codec = stream.optString("codec_name")
            // Other codecs get "type/codec", such as "video/vp9", unlike the real extractor's
            // "video/x-vnd.on2.vp9".
            val mime = mapOf("h264" to "video/avc", "hevc" to "video/hevc", "aac" to "audio/mp4a-latm")[codec] ?: "$type/$codec"
            val format = MediaFormat().apply {
                setString(MediaFormat.KEY_MIME, mime)
                (stream.optString("duration").toDoubleOrNull() ?: formatDuration)
                    ?.let { setLong(MediaFormat.KEY_DURATION, (it * 1_000_000).toLong()) }
            }
            // Audio tracks get no sample data and video tracks only their first frame, so reading
            // samples yields far less than the real extractor.
            addTrack(source, format, if (type == "video") firstSample(path) else ByteArray(0))
        }
        super.setDataSource(path)
    }

    private fun firstSample(path: String): ByteArray {
        val process = ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-map", "0:v:0", "-c", "copy", "-frames:v", "1", "-f", "data", "-").start()
        return process.inputStream.readBytes().also { process.waitFor() }
    }
}
