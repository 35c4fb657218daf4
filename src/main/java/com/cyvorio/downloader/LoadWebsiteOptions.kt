/*
 * Loads a site's video options on the IO dispatcher, then fills the form's options, chosen link
 * and label, and maybe its name. Form writes happen only while the form keeps the same request
 * key. Errors become the form's error and details; the busy flag is released in finally.
 */
package com.cyvorio.downloader

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.loadWebsiteOptions(
    target: DownloadFormState,
    source: String,
    site: Website,
    requestKey: String,
    preferredTitle: String?,
    preserveName: Boolean,
    activity: MainActivity,
) {
    try {
        val result = withContext(Dispatchers.IO) { loadWebsiteResult(site, activity, source) }
        // Results for a form that has since changed to another link, site or request are dropped.
        if (target.url.value.trim() == source && target.site.value == site.id && target.requestId.value == requestKey) {
            target.options.value = result.options
            // If no quality matches, this throws DownloadFailure, which the catch below turns into
            // the form's error summary.
            val selected = browserQuality(result.options, preferredTitle, target.resolution.value)
                ?: throw DownloadFailure("No video link is available for this request.")
            target.selectedUrl.value = selected.url
            target.selectedLabel.value = selected.label
            // The name comes from the page title when it has text, else from the quality label.
            if (!preserveName) target.name.value = mp4Name(result.title?.takeIf(String::isNotBlank) ?: selected.label)
        }
    } catch (exception: CancellationException) {
        // Cancellation is passed on, not reported as an error.
        throw exception
    } catch (exception: Exception) {
        if (target.requestId.value == requestKey) {
            target.error.value = if (exception is DownloadFailure) exception.summary else {
                "Couldn't read this video. Check the link and website."
            }
            target.details.value = exception.stackTraceToString()
        }
    } finally {
        releaseBusy(target, requestKey)
    }
}


private fun CoroutineScope.releaseBusy(target: DownloadFormState, requestKey: String) {
    // This is skipped after cancellation or when a newer request owns the form, so a stale load
    // can't clear another request's busy state.
    if (isActive && target.requestId.value == requestKey) target.busy.value = false
}
