/*
 * Removes a job from history, then discards its data; a refused removal throws before anything is
 * discarded.
 */
package com.cyvorio.downloader

internal suspend fun removeHistoryAndDiscard(
    dao: Downloads,
    job: DownloadJob,
    activity: MainActivity
) {
    if (!dao.removeHistory(job.id)) throw IllegalStateException("The download is still running.")
    DownloadEngine(activity, dao) { _, _, _ -> }.discard(job, true)
}
