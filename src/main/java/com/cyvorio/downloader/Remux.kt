/*
 * Remux unpacks a bundled FFmpeg runtime into app storage, runs the executable as a child process,
 * and checks the MP4 it writes. `run` and `file` each try a plain stream copy first, then retry
 * with AAC audio, and finish by checking the result in `verify`. Every attempt goes through
 * `command`, which calls `initialize` each time; a marker file makes repeat calls cheap. The
 * `process` field is shared with `cancel`, so another thread can stop the current child. `file`
 * calls `preflight` first, while `run` relies on the checks inside `command`.
 */
package com.cyvorio.downloader

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import org.apache.commons.compress.archivers.zip.ZipFile

/** Runs the bundled FFmpeg executable with progress reporting and cancellation. */
class Remux(private val context: Context) {
    /**
     * Set by `command` while a child runs and cleared in its finally block; it is volatile so
     * `cancel` on another thread sees the current child.
     */
    @Volatile private var process: Process? = null
    private val libraries = File(context.noBackupFilesDir, "native-runtime/ffmpeg")

    /**
     * Destroying the child makes `waitFor` in `command` return, and the non-zero exit then
     * surfaces as an IllegalStateException carrying the output tail.
     */
    fun cancel() {
        process?.destroy()
    }

    suspend fun preflight() {
        // A device reporting 16384-byte pages fails here, before anything is extracted.
        if (Os.sysconf(OsConstants._SC_PAGESIZE) > 4096)
            throw UnsupportedRuntime("This device uses 16 KB pages. The current FFmpeg build does not support it yet.")
        initialize()
        if (!File(context.applicationInfo.nativeLibraryDir, "libffmpeg.so").canExecute())
            throw IllegalStateException("The Android FFmpeg executable is missing")
        if (!File(context.applicationInfo.nativeLibraryDir, "libc++_shared.so").isFile)
            throw UnsupportedRuntime("The FFmpeg C++ runtime is missing. Install the updated APK.")
        // Running `-version` proves the binary and its libraries actually load; a failure throws
        // through `exitValue`.
        command(listOf("-version")) {}
    }

    /** Extracts the bundled `.zip.so` runtime archive into a private directory,
     * skipping the work when the marker shows the same archive was already expanded. */
    @Synchronized
    private fun initialize() {
        val archive = File(context.applicationInfo.nativeLibraryDir, "libffmpeg.zip.so")
        if (!archive.isFile) throw IllegalStateException("The Android FFmpeg runtime archive is missing")

        val marker = File(libraries, "ready.txt")
        // The suffix is part of the signature, so changing it forces re-extraction even when the
        // archive digest is unchanged.
        val signature = digest(archive) + ":support-0.18.1-v1"
        if (marker.exists() && marker.readText() == signature) return

        // The whole tree is wiped so files from an earlier archive cannot survive next to the new
        // ones.
        libraries.deleteRecursively()
        libraries.mkdirs()
        // Links are created only after all entries are written, so the canonical-path check below
        // resolves against the complete tree.
        val symlinks = mutableListOf<Pair<File, String>>()
        ZipFile(archive).use { zip ->
            for (entry in zip.entries) {
                val target = File(libraries, entry.name)
                // The trailing separator stops a sibling such as `ffmpeg2` from passing the prefix
                // test, and an entry like `../x` canonicalizes outside and is rejected.
                if (!target.canonicalPath.startsWith(libraries.canonicalPath + File.separator))
                    throw IllegalArgumentException("The native archive contains a path outside its destination")
                target.parentFile?.mkdirs()
                when {
                    entry.isDirectory -> target.mkdirs()
                    // A symlink entry's content is its target path, stored as text.
                    entry.isUnixSymlink -> symlinks += target to zip.getInputStream(entry).bufferedReader().use { it.readText() }
                    else -> zip.getInputStream(entry).use { source -> target.outputStream().use(source::copyTo) }
                }
            }
        }
        for ((link, value) in symlinks) {
            // Only relative links that stay inside the runtime directory are accepted.
            val resolved = if (File(value).isAbsolute) null
                else File(link.parentFile, value).canonicalPath
            if (resolved == null || !resolved.startsWith(libraries.canonicalPath + File.separator))
                throw IllegalArgumentException("The native symbolic link points outside its destination")
            Os.symlink(value, link.absolutePath)
        }
        // Use the first device ABI for which support libraries are bundled.
        val abi = Build.SUPPORTED_ABIS.firstOrNull { it in listOf("arm64-v8a", "x86_64") }
            ?: throw UnsupportedRuntime("FFmpeg does not support this device architecture")
        for (name in listOf(
            "libc++_shared.so",
            "libandroid-posix-semaphore.so",
            "libandroid-support.so",
            "libcrypto.so.3",
            "libexpat.so.1",
        )) {
            // No directory is created here, so the archive must already provide usr/lib.
            val destination = File(libraries, "usr/lib/$name")
            context.assets.open("ffmpeg-support/$abi/$name").use { input ->
                destination.outputStream().use(input::copyTo)
            }
        }
        // The marker is written last, so an interrupted extraction leaves no marker and the next
        // call starts over.
        atomicText(marker, signature)
    }

    /**
     * Returns the last 100 lines of combined stdout and stderr, which also form the exception
     * message on failure.
     */
    private suspend fun command(args: List<String>, progress: suspend (Double) -> Unit): String = coroutineScope {
        initialize()
        val executable = File(context.applicationInfo.nativeLibraryDir, "libffmpeg.so")
        if (!executable.canExecute()) error("Couldn't initialize Android FFmpeg on this device")
        val builder = ProcessBuilder(listOf(executable.absolutePath) + args).redirectErrorStream(true)
        // The extracted usr/lib comes first, so the bundled support libraries are found before
        // anything in the APK's native directory.
        builder.environment()["LD_LIBRARY_PATH"] = listOf(
            File(libraries, "usr/lib").absolutePath,
            context.applicationInfo.nativeLibraryDir,
        ).joinToString(":")
        val child = builder.start()
        process = child
        // Capped at 100 lines by dropping the oldest; it is only read after `reader.await`, once
        // the reader has stopped writing.
        val tail = ArrayDeque<String>()
        val reader = async(Dispatchers.IO) {
            child.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (tail.size >= 100) tail.removeFirst()
                    tail.addLast(line)
                    // `-progress pipe:1` writes key=value lines; for example, out_time_us=12500000
                    // becomes 12.5 seconds, and a non-numeric value counts as 0.0.
                    if (line.startsWith("out_time_us="))
                        progress((line.substringAfter('=').toDoubleOrNull() ?: 0.0) / 1_000_000)
                }
            }
        }
        try {
            // Polling every 200 ms lets coroutine cancellation throw here, after which the finally
            // block kills the child.
            while (!child.waitFor(200, TimeUnit.MILLISECONDS)) coroutineContext.ensureActive()
            // Awaiting the reader before checking the exit code ensures the tail holds all output.
            reader.await()
            if (child.exitValue() != 0) throw IllegalStateException(tail.joinToString("\n"))
            tail.joinToString("\n")
        } finally {
            // Runs on success too; destroying a process that has already exited is harmless.
            child.destroy()
            process = null
            reader.cancel()
        }
    }

    suspend fun run(playlist: File, output: File, duration: Double, progress: suspend (Double) -> Unit) {
        // The whitelist limits the playlist to local files, crypto and data URIs;
        // `-allowed_extensions ALL` lets HLS segments have any extension, and `0:a:0?` makes audio
        // optional.
        val options = listOf(
            "-nostdin", "-y", "-v", "warning", "-progress", "pipe:1", "-nostats",
            "-protocol_whitelist", "file,crypto,data", "-allowed_extensions", "ALL",
            "-i", playlist.absolutePath,
            "-map", "0:v:0", "-map", "0:a:0?",
        )
        try {
            runAttempt(output, options, progress, duration, listOf("-c", "copy"))
        } catch (error: CancellationException) {
            throw error
        } catch (copyError: Exception) {
            // Fall back to transcoding the audio to AAC when a plain stream copy fails.
            try {
                runAttempt(output, options, progress, duration,
                    listOf("-c:v", "copy", "-c:a", "aac", "-b:a", "192k"))
            } catch (error: CancellationException) {
                throw error
            } catch (audioError: Exception) {
                // Both messages are kept so the details show why each strategy failed.
                throw IllegalStateException("Stream copy: ${copyError.message}\nAAC fallback: ${audioError.message}", audioError)
            }
        }
        verify(output, duration)
    }

    private suspend fun runAttempt(
        output: File,
        options: List<String>,
        progress: suspend (Double) -> Unit,
        duration: Double,
        strategy: List<String>,
    ) {
        // Removes output left by an earlier failed attempt.
        output.delete()
        val args = options + strategy + listOf("-movflags", "+faststart", output.absolutePath)
        command(args) { seconds ->
            progress(if (duration > 0) (seconds / duration).coerceIn(0.0, 0.99) else 0.0)
        }
    }

    /** Requires readable video samples and, when an expected duration is given, a long enough MP4. */
    fun verify(file: File, expectedDuration: Double = 0.0) {
        // A missing file also has length 0 and fails here.
        if (file.length() <= 0) throw IllegalStateException("The MP4 file is empty")
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            var duration = 0L
            var decodable = false
            // Every video track is selected; if there are several, the last one with a duration
            // sets `duration`.
            for (track in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(track)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
                    if (format.containsKey(MediaFormat.KEY_DURATION)) duration = format.getLong(MediaFormat.KEY_DURATION)
                    extractor.selectTrack(track)
                    decodable = true
                }
            }
            // Reading one sample of up to 4 MiB returns -1 when no sample exists.
            if (!decodable || extractor.readSampleData(ByteBuffer.allocate(4 * 1024 * 1024), 0) <= 0)
                throw IllegalStateException("The MP4 file contains no valid video samples")
            // Durations are in microseconds and the allowed shortfall is max(2 s, 5%): 60 s needs
            // at least 57 s, and 20 s needs at least 18 s.
            if (expectedDuration > 0 && duration / 1_000_000.0 < expectedDuration - maxOf(2.0, expectedDuration * 0.05))
                throw IllegalStateException("The MP4 duration is shorter than the playlist")
        } finally {
            extractor.release()
        }
    }

    /** Prepare a standalone video for MP4 export; audio is retained or AAC-transcoded as needed. */
    suspend fun file(input: File, output: File) {
        // Page-size and runtime checks run before any conversion attempt.
        preflight()
        try {
            fileAttempt(output, input, listOf("-c", "copy"))
        } catch (error: CancellationException) {
            throw error
        } catch (copyError: Exception) {
            try {
                fileAttempt(output, input, listOf("-c:v", "copy", "-c:a", "aac", "-b:a", "192k"))
            } catch (error: CancellationException) {
                throw error
            } catch (audioError: Exception) {
                // Both errors are wrapped as the cause of a DownloadFailure with a short message
                // for the user.
                throw DownloadFailure(
                    "Couldn't prepare this video as MP4. See Details.",
                    IllegalStateException("Copy: ${copyError.message}\nAudio fallback: ${audioError.message}", audioError),
                )
            }
        }
        verify(output)
    }

    /**
     * Unlike `runAttempt`, this reports no progress and passes no protocol restrictions.
     */
    private suspend fun fileAttempt(output: File, input: File, strategy: List<String>) {
        output.delete()
        val args = listOf(
            "-nostdin", "-y", "-v", "warning", "-i", input.absolutePath,
            "-map", "0:v:0", "-map", "0:a:0?",
        ) + strategy + listOf("-movflags", "+faststart", output.absolutePath)
        // The returned output is discarded; only a failure matters here.
        command(args) {}
    }
}
