/*
 * Removes one download from history on the IO dispatcher, showing a message and stack trace if
 * that fails, and always clears the job's deleting flag.
 */
package com.cyvorio.downloader

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteHistoryItem(
    dao: Downloads,
    job: DownloadJob,
    activity: MainActivity,
    error: MutableState<String?>,
    details: MutableState<String?>,
    deletingJobs: MutableState<Set<String>>
) {
    try {
        withContext(Dispatchers.IO) {
            removeHistoryAndDiscard(dao, job, activity)
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as a failed removal.
        throw cancelled
    } catch (failed: Exception) {
        error.value = "Couldn't remove this history item."
        details.value = failed.stackTraceToString()
    } finally {
        deletingJobs.value -= job.id
    }
}
