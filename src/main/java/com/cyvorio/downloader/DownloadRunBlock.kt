/*
 * Runs a download job chosen by its kind and, for plain HLS jobs, drives a resumable pipeline:
 * fetch or reload a cached asset list, download assets with concurrent workers, remux the local
 * playlist into output.mp4, export it and clean up. A pending-export file in the job folder lets a
 * later run finish cleanup for a result that was already published, with no new download. Workers
 * share a mutex and counters that recordSegment updates to report progress.
 */
package com.cyvorio.downloader

import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DownloadRunBlock(
    private val job: DownloadJob,
    private val engine: DownloadEngine,
) {
    /**
     * An "hls" job with a non-blank audioUrl falls through to the else branch and throws.
     */
    suspend fun run() {
        when {
            job.kind == "ytdlp" -> engine.runWebsite(job)
            job.kind == "direct" -> engine.runDirect(job)
            job.kind == "hls" && job.audioUrl.isBlank() -> runHls()
            else -> throw UnsupportedHls("This legacy job can't be resumed. Create a new download in either tab.")
        }
    }

    private suspend fun runHls() {
        val folder = engine.folder(job.id)
        val http = MediaHttp(job.headers).also { engine.http = it }
        val exporter = Exporter(engine.context)
        val pendingFile = File(folder, PENDING_EXPORT)
        val outputFile = File(folder, "output.mp4")
        val pending = pendingFile.takeIf(File::exists)?.readText()
        // The earlier result counts as recovered only when the output file's current length is
        // accepted by isPublished.
        if (pending != null && outputFile.exists() && exporter.isPublished(pending, outputFile.length())) {
            try {
                engine.remux.verify(outputFile)
                // NonCancellable lets cleanup finish even if this coroutine is cancelled partway
                // through.
                withContext(NonCancellable) { cleanupDownload(engine, job, pending, folder) }
            } finally {
                http.close(); engine.http = null
            }
            return
        }
        // A pending record without a matching published result is discarded so that export starts
        // over.
        if (pending != null) { exporter.discardUnpublished(pending); pendingFile.delete() }
        try {
            // Preflight runs after published-result recovery.
            engine.remux.preflight()
            engine.dao.state(job.id, "downloading"); engine.update("downloading", 0, 0)

            val manifestFile = File(folder, "manifest.json")
            // The parsed asset list is cached on first run, so a resumed run keeps the same
            // assets, ordinals and playlist.
            val media = if (!manifestFile.exists()) {
                val (playlist, text) = http.text(job.url)
                Hls.media(playlist, text).also {
                    atomicText(manifestFile, JSONObject().put("playlist", it.localPlaylist)
                        .put("assets", JSONArray(it.assets)).put("duration", it.duration).toString())
                }
            } else {
                val json = JSONObject(manifestFile.readText())
                val assets = json.getJSONArray("assets")
                // The JSON array is rebuilt into a list in its stored order.
                HlsMedia(json.getString("playlist"), List(assets.length(), assets::getString), json.getDouble("duration"))
            }

            // Assets already recorded for this job, keyed by their ordinal.
            val existing = engine.dao.assets(job.id).associateBy { it.ordinal }
            val mutex = Mutex()
            val count = Ref.IntRef()
            val bytes = Ref.LongRef()
            val startNanos = System.nanoTime()
            val transferred = Ref.LongRef()
            // coroutineScope returns only after every worker finishes, and a failure in one worker
            // cancels the others.
            coroutineScope {
                runWorkers(this, media, folder, existing, http, engine, job, mutex, count, bytes, transferred, startNanos)
            }

            val localFile = File(folder, "local.m3u8")
            atomicText(localFile, media.localPlaylist)

            engine.dao.state(job.id, "merging"); engine.update("merging", 0, 100)
            // Falls back to 0 when the job has no stored record.
            val merged = engine.dao.get(job.id)?.bytes ?: 0L
            engine.remux.run(localFile, outputFile, media.duration) { reportMerging(engine, job, merged, it) }
            // Stops before export if the job was cancelled during the remux.
            coroutineContext.ensureActive()

            engine.dao.state(job.id, "exporting"); engine.update("exporting", 0, 0)
            val uri = exporter.export(outputFile, job) { writePendingState(it, folder, outputFile, pendingFile) }
            withContext(NonCancellable) { cleanupDownload(engine, job, uri, pendingFile, folder) }
        } finally {
            // Runs on every exit path, so the client never stays attached to the engine.
            http.close(); engine.http = null
        }
    }
}

// Counts one finished asset and reports progress and throughput while holding the mutex.
internal suspend fun recordSegment(mutex: Mutex, count: Ref.IntRef, bytes: Ref.LongRef, transferred: Ref.LongRef, startNanos: Long, engine: DownloadEngine, job: DownloadJob, media: HlsMedia, delta: Long, network: Boolean) = mutex.withLock {
    count.element++; bytes.element += delta
    // Assets flagged as non-network still add to the byte total but not to the rate.
    if (network) transferred.element += delta
    // Elapsed time is clamped to at least one second, so early rates are not inflated. For
    // example, 5,000,000 bytes over 0.4 s gives 5,000,000 B/s, and the same bytes over 2.5 s give
    // 2,000,000 B/s.
    val rate = (transferred.element / (System.nanoTime() - startNanos).div(1e9).coerceAtLeast(1.0)).toLong()
    engine.dao.progress(job.id, count.element, media.assets.size, bytes.element, rate)
    engine.update("downloading", count.element, media.assets.size)
}
