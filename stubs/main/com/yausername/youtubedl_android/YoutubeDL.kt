// Stand-in for youtubedl-android's YoutubeDL (not served by the registry): runs the yt-dlp that pip
// installed for python3, with curl_cffi for browser impersonation, and the request's options; feeds
// each output line to the callback and can kill the process. Merging uses Debian's ffmpeg.
package com.yausername.youtubedl_android

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

class YoutubeDL private constructor() {
    enum class UpdateChannel { STABLE }

    class CanceledException : Exception("The yt-dlp process was destroyed")

    class YoutubeDLException(message: String) : Exception(message)

    class Response(val exitCode: Int, val out: String, val err: String)

    private val processes = ConcurrentHashMap<String, Process>()
    private val destroyed = ConcurrentHashMap.newKeySet<String>()

    fun init(context: Context) {
        /**
         * Init only checks that python3 can run yt-dlp; unlike the library, it unpacks no bundled
         * Python or yt-dlp into the app's files.
         */
        if (ProcessBuilder(EXECUTABLE + "--version").start().waitFor() != 0) {
            throw YoutubeDLException("yt-dlp is not installed for python3")
        }
    }

    /** The bundled yt-dlp is the system one here, so there is nothing to update. */
    fun updateYoutubeDL(context: Context, channel: UpdateChannel) = channel

    fun destroyProcessById(id: String): Boolean {
        destroyed += id
        return processes.remove(id)?.also { it.destroyForcibly() } != null
    }

    fun execute(
        request: YoutubeDLRequest,
        processId: String?,
        redirectErrorStream: Boolean,
        callback: ((Float, Long, String) -> Unit)?,
    ): Response {
        val id = processId ?: java.util.UUID.randomUUID().toString()
        destroyed -= id
        val process = ProcessBuilder(EXECUTABLE + request.arguments())
            .redirectErrorStream(redirectErrorStream).start()
        processes[id] = process
        val err = StringBuilder()
        val errReader = Thread { err.append(process.errorStream.bufferedReader().readText()) }.apply { start() }
        val out = StringBuilder()
        try {
            process.inputStream.bufferedReader().forEachLine { line ->
                out.append(line).append('\n')
                val match = PROGRESS.find(line)
                val percent = match?.groupValues?.get(1)?.toFloatOrNull() ?: -1f
                val eta = match?.groupValues?.get(2)?.let(::seconds) ?: -1L
                callback?.invoke(percent, eta, line)
            }
            val exit = process.waitFor()
            errReader.join()
            if (id in destroyed) throw CanceledException()
            if (exit != 0) throw YoutubeDLException(err.toString().ifBlank { out.toString() })
            return Response(exit, out.toString(), err.toString())
        } finally {
            processes.remove(id)
            process.destroy()
        }
    }

    companion object {
        private val EXECUTABLE = listOf("python3", "-m", "yt_dlp")
        private val PROGRESS = Regex("""\[download]\s+([\d.]+)%(?:.*ETA\s+([\d:]+))?""")
        private val instance = YoutubeDL()

        @JvmStatic
        fun getInstance(): YoutubeDL = instance

        // "01:02:03" is 3723 seconds.
        private fun seconds(value: String) = value.split(':').fold(0L) { total, part -> total * 60 + (part.toLongOrNull() ?: 0) }
    }
}
