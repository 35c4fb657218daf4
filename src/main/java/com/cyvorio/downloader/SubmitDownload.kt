/*
 * Turns a download request into a stored job and starts the background worker, resolving HLS
 * playlists first when needed. `submit` waits for app recovery, then either builds the job
 * straight from the source or follows nested playlists until it reaches one media playlist or
 * direct file. When a playlist offers several qualities and the request has no website, the
 * choices go into the Compose state for the user to pick from. Errors and stack traces go into
 * shared UI state, and `busy` is cleared on every exit.
 */
package com.cyvorio.downloader

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SubmitDownload(
    private val app: CyvoRioApp,
    private val request: HlsDownloadRequest,
    private val identity: String,
    private val source: String,
    private val dao: Downloads,
    private val activity: MainActivity,
    private val jobs: State<List<DownloadJob>>,
    private val scope: CoroutineScope,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val websiteForm: DownloadFormState,
    private val websites: List<Website>,
    private val qualitySelection: MutableState<QualitySelection?>,
    private val selectedQuality: MutableState<Quality?>,
    private val error: MutableState<String?>,
    private val details: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    /**
     * Starts the worker for a reused job only when its stored state is queued, running or done; a
     * new job asks for notification access first, then starts the worker.
     */
    private suspend fun startOrReuse(job: DownloadJob) {
        val outcome = app.downloads.startOrReuse(dao, job)
        if (outcome.reused) {
            if (outcome.state in listOf("queued", "running", "done")) {
                app.startWorker()
            }
        } else {
            activity.requestNotificationAccessIfNeeded(jobs.value, scope, notificationPermission)
            app.startWorker()
        }
    }

    suspend fun submit() {
        try {
            // Submission waits for app recovery to complete before building or storing any job.
            app.recovered.await()
            // The direct and ytdlp kinds skip playlist resolution and store the normalized source
            // URL as given.
            if (request.kind in listOf("direct", "ytdlp")) {
                val job = DownloadJob(
                    identity,
                    normalizeUrl(source),
                    request.name,
                    request.kind,
                    request.headers,
                    request.destination,
                    website = request.website,
                    resolution = request.resolution,
                    sourceUrl = request.sourceUrl,
                )
                startOrReuse(job)
                return
            }
            var m3uUrl = normalizeUrl(source)
            var qualities = withContext(Dispatchers.IO) { fetchQualities(websites, { m3uUrl }, request) }
            var hops = 0
            var resolved: Quality
            // Follow nested playlists until a single media playlist or direct file is reached.
            while (true) {
                // With several variants and no website, the user must choose, so this returns with
                // the first variant preselected; with a website, a variant is picked from the form
                // title and the requested resolution.
                if (qualities.size > 1) {
                    if (request.website.isBlank()) {
                        qualitySelection.value = QualitySelection(qualities, request)
                        selectedQuality.value = qualities.first()
                        return
                    }
                    resolved = browserQuality(qualities, websiteForm.requestTitle.value, request.resolution)!!
                    m3uUrl = resolved.url
                } else {
                    resolved = qualities.single()
                    // A single entry that points back to the same URL, or one of kind direct, ends
                    // the loop.
                    if (resolved.url == m3uUrl || resolved.kind == "direct") {
                        break
                    }
                    m3uUrl = resolved.url
                }
                // The counter rises once per followed link, so at most four playlists are fetched
                // after the first; the fifth link throws.
                if (++hops >= 5) {
                    throw UnsupportedHls("Too many nested playlists. Use a media playlist URL.")
                }
                qualities = withContext(Dispatchers.IO) { fetchQualities(websites, { m3uUrl }, request) }
            }
            val job = DownloadJob(
                identity,
                resolved.url,
                request.name,
                resolved.kind,
                request.headers,
                request.destination,
                website = request.website,
                resolution = request.resolution,
                sourceUrl = request.sourceUrl,
            )
            startOrReuse(job)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            // Only an `UnsupportedHls` message is shown as it stands; any other exception gets the
            // generic text.
            error.value = when (t) {
                is UnsupportedHls -> t.message.orEmpty()
                else -> "Couldn't download the playlist. Check the URL and Referer, or get a fresh link."
            }
            details.value = t.stackTraceToString()
        } finally {
            // Runs on success, on error, on cancellation and on the early return for quality
            // choice.
            busy.value = false
        }
    }
}
