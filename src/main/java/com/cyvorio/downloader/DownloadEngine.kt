/*
 * Runs one download job from fetch to export. Website jobs without a source URL go through yt-dlp;
 * every other job is fetched directly, after re-resolving its link from the source page when it
 * came from a website. Downloads that are not MP4 are remuxed, every result is verified, and the
 * files are exported through Exporter. Progress goes both to the dao and to the update callback.
 * JSON checkpoints in the per-job folder let a rerun skip finished downloads and exports, while
 * stop() and discard() abort or tear down a job.
 */
package com.cyvorio.downloader

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The update callback receives a state plus a current and total count, for example ("merging",
 * index, videos.size) or ("exporting", 1, 3).
 */
class DownloadEngine(
    internal val context: Context,
    internal val dao: Downloads,
    internal val update: (String, Int, Int) -> Unit
) {
    /**
     * Lazy, so the website list is only loaded once a direct job tied to a website needs its links
     * re-resolved.
     */
    private val websites by lazy { loadDownloadWebsites(context) }
    internal val remux = Remux(context)
    /**
     * Holds the client only while runDirect transfers, so stop() closes nothing otherwise. It is
     * volatile so stop() on another thread sees it.
     */
    @Volatile internal var http: MediaHttp? = null
    private val ytdlp = YtDlpModule(context)

    fun stop() {
        http?.close()
        remux.cancel()
        ytdlp.stop()
    }
    /**
     * A given id always maps to the same folder, which is what lets checkpoint files survive a
     * retry of the job.
     */
    internal fun folder(id: String) = File(context.noBackupFilesDir, "jobs/$id").apply { mkdirs() }

    suspend fun run(job: DownloadJob) = withContext(Dispatchers.IO) {
        if (job.website.isNotBlank() && job.sourceUrl.isBlank()) runWebsite(job) else runDirect(job)
    }

    internal suspend fun runDirect(original: DownloadJob) {
        val dir = folder(original.id)
        var job = original
        // Saved links may have expired, so the options are fetched again. The choice falls first
        // to the same URL, then to a matching height label (resolution 720 matches "720p" in any
        // case, but only within 144..4320), then to the only option.
        if (job.sourceUrl.isNotBlank() && job.website.isNotBlank()) {
            val website = websites.first { it.id == job.website }
            val options = WebsiteExtractor().fetch(website, job.sourceUrl, job.headers).options
            val option = options.firstOrNull { it.url == job.url }
                ?: options.firstOrNull { job.resolution in 144..4320 && it.label.equals("${job.resolution}p", true) }
                ?: options.singleOrNull()
                ?: throw DownloadFailure("The video's links changed. Load the page again and select a video.")
            // The direct transfer path handles plain files, not HLS playlists.
            if (option.kind == "hls") {
                throw DownloadFailure("This source now provides an HLS playlist. Load its links again.")
            }
            job = job.copy(url = option.url)
        }
        // The client is published in http so that stop() can close it mid-transfer, and finally
        // clears it again.
        val client = MediaHttp(job.headers, true).also { http = it }
        try {
            dao.state(job.id, "downloading")
            update("downloading", 0, 0)
            val downloaded = DirectTransfer(client, dao, update).download(job, dir)
            val finalVideo = if (isMp4(downloaded)) {
                downloaded
            } else {
                dao.state(job.id, "merging")
                update("merging", 0, 0)
                File(dir, "converted.mp4").also { remux.file(downloaded, it) }
            }

            remux.verify(finalVideo)
            publish(job, dir, listOf(finalVideo))
        } finally {
            client.close()
            http = null
        }
    }

    internal suspend fun runWebsite(job: DownloadJob) {
        val dir = folder(job.id)
        dao.state(job.id, "extracting")
        update("extracting", 0, 0)
        val manifest = File(dir, MANIFESTS)
        // A manifest means an earlier run finished the yt-dlp download. It is reused only if it is
        // non-empty and every path is an existing file inside this folder. The appended separator
        // keeps "jobs/ab" from matching "jobs/abc".
        val videos = if (manifest.exists()) {
            JSONArray(manifest.readText()).let { array ->
                List(array.length()) { File(array.getString(it)) }
            }.also { files ->
                require(
                    files.isNotEmpty() &&
                        files.all { file ->
                            file.isFile &&
                                file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
                        }
                ) {
                    "The saved video checkpoint is incomplete. Cancel this job and start a new download."
                }
            }
        } else {
            // After yt-dlp returns, its file list is saved atomically as the manifest, so a later
            // retry skips the download.
            ytdlp.download(job, dir) { state, percent, downloaded, total, remaining ->
                if (dao.get(job.id)?.state != state) dao.state(job.id, state)
                dao.progress(job.id, percent, 100, downloaded, total)
                // Remaining seconds become m:ss; 125 gives "2:05", and zero or less gives an empty
                // string.
                dao.eta(
                    job.id,
                    if (remaining > 0) "${remaining / 60}:${(remaining % 60).toString().padStart(2, '0')}" else ""
                )
                update(state, percent, 100)
            }.also { downloadedVideos ->
                atomicText(manifest, JSONArray(downloadedVideos.map { it.absolutePath }).toString())
            }
        }
        val finalVideos = mutableListOf<File>()

        videos.forEachIndexed { index, video ->
            if (isMp4(video)) finalVideos += video
            else {
                dao.state(job.id, "merging")
                update("merging", index, videos.size)
                // Files are named by index so that several converted videos never overwrite one
                // another.
                val converted = File(dir, "converted_$index.mp4")
                remux.file(video, converted)
                finalVideos += converted
            }
        }

        // All files are verified before any is exported, so a bad file stops the job before
        // anything is published.
        finalVideos.forEach(remux::verify)
        publish(job, dir, finalVideos)
    }

    private suspend fun publish(job: DownloadJob, dir: File, files: List<File>) {
        currentCoroutineContext().ensureActive()
        dao.state(job.id, "exporting")
        update("exporting", 0, files.size)
        val exporter = Exporter(context)
        val exportsFile = File(dir, EXPORTS)
        val exportsJson =
            if (exportsFile.exists()) JSONObject(exportsFile.readText()) else JSONObject()
        // An interrupted export leaves these files behind; keep it if it finished, otherwise drop it.
        val pendingExport = File(dir, PENDING_EXPORT)
        val pendingIndex = File(dir, PENDING_INDEX)
        val pendingHash = File(dir, PENDING_HASH)
        // Recovers an export that was cut off. It is kept only if the saved index is valid, the
        // file's hash still matches and the exporter reports the URI published at the file's size.
        // Otherwise it is discarded, and the markers are then deleted.
        if (pendingExport.exists()) {
            val oldIndex = pendingIndex.takeIf(File::exists)
                ?.readText()?.toIntOrNull()
            val pendingUri = pendingExport.readText()
            if (
                oldIndex == null ||
                oldIndex !in files.indices ||
                !pendingHash.exists() ||
                pendingHash.readText() != digest(files[oldIndex]) ||
                !exporter.isPublished(pendingUri, files[oldIndex].length())
            ) {
                exporter.discardUnpublished(pendingUri)
            } else {
                exportsJson.put(
                    oldIndex.toString(),
                    JSONObject()
                        .put("uri", pendingUri)
                        .put("sha256", digest(files[oldIndex]))
                )
            }
            pendingExport.delete()
            pendingIndex.delete()
            pendingHash.delete()
        }
        // A file whose journal entry has a matching hash and a still-published URI is not exported
        // again.
        val uris = files.mapIndexed { index, file ->
            currentCoroutineContext().ensureActive()
            val fileHash = digest(file)
            val exportedItem = exportsJson.optJSONObject(index.toString())
            val exported = exportedItem?.optString("uri").orEmpty()
            if (
                exported.isNotBlank() &&
                exportedItem?.optString("sha256") == fileHash &&
                exporter.isPublished(exported, file.length())
            ) {
                exported
            } else {
                // For erome the text inside "_(...)" in the file name, or else the 1-based index,
                // is inserted before ".mp4". A file "v_(3).mp4" adds "_(3)".
                val name = if (job.website == "erome") {
                    val order = Regex("_\\(([^)]+)\\)").find(file.name)?.groupValues?.get(1)
                        ?: "${index + 1}"
                    "${mp4Name(job.name).removeSuffix(".mp4")}_($order).mp4"
                } else job.name
                // The markers are written before exporting, and the callback saves the URI as soon
                // as the exporter has one. Together they let the next run or discard() settle an
                // interrupted export.
                writePending(pendingIndex, index.toString())
                atomicText(pendingHash, fileHash)
                atomicText(
                    File(dir, PENDING_SIZE),
                    file.length().toString()
                )
                exporter.export(file, job.copy(name = name)) { uri -> atomicText(pendingExport, uri) }
            }.also { uri ->
                withContext(NonCancellable) {
                    // Not cancellable, so the journal entry and the cleanup of the pending markers
                    // are never left half done.
                    publishJournal(exportsJson, index, uri, fileHash, exportsFile, pendingExport, pendingIndex, pendingHash)
                }
                update("exporting", index + 1, files.size)
            }
        }
        // Marking the job complete, deleting its folder and clearing its assets run together even
        // if the job is cancelled.
        withContext(NonCancellable) {
            dao.completeMany(job.id, uris.first(), JSONArray(uris).toString())
            dir.deleteRecursively()
            dao.clearAssets(job.id)
        }
    }

    /**
     * With preserveExportedVideo only an unpublished pending entry is dropped. For incomplete
     * jobs, MediaStore URIs go through discardUnpublished, and other URIs are deleted unless they
     * are published at the recorded size (-1 when no size was saved). Complete jobs keep their
     * export.
     */
    suspend fun discard(job: DownloadJob, preserveExportedVideo: Boolean = false) = withContext(Dispatchers.IO) {
        val dir = folder(job.id)
        val pending = File(dir, PENDING_EXPORT)
        if (pending.exists()) {
            val exporter = Exporter(context)
            when {
                preserveExportedVideo -> exporter.discardUnpublished(pending.readText())
                job.state != "complete" -> {
                    val uri = pending.readText()
                    val size = File(dir, PENDING_SIZE)
                        .takeIf(File::isFile)?.readText()?.toLongOrNull() ?: -1L
                    if (Uri.parse(uri).authority == MediaStore.AUTHORITY) {
                        exporter.discardUnpublished(uri)
                    } else if (!exporter.isPublished(uri, size)) {
                        exporter.discard(uri)
                    }
                }
            }
        }
        dir.deleteRecursively()
        dao.clearAssets(job.id)
    }
}

/**
 * File names of the checkpoints kept inside each job folder.
 */
internal const val EXPORTS = "exports.json"
internal const val MANIFESTS = "videos.json"
internal const val PENDING_EXPORT = "pending-export.txt"
internal const val PENDING_INDEX = "pending-index.txt"
internal const val PENDING_HASH = "pending-hash.txt"
internal const val PENDING_SIZE = "pending-size.txt"
