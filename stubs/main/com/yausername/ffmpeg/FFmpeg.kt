// Stand-in for youtubedl-android's FFmpeg (not served by the registry): yt-dlp finds Debian's
// ffmpeg on the PATH, so init only checks that it is there.
package com.yausername.ffmpeg

import android.content.Context

class FFmpeg private constructor() {
    fun init(context: Context) {
        check(ProcessBuilder("ffmpeg", "-version").start().waitFor() == 0) { "ffmpeg is not installed" }
    }

    companion object {
        private val instance = FFmpeg()

        @JvmStatic
        fun getInstance(): FFmpeg = instance
    }
}
