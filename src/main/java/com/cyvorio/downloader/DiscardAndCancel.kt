/*
 * Discards a job's download through DownloadEngine, then marks the job cancelled.
 */
package com.cyvorio.downloader

internal suspend fun discardAndCancel(
    activity: MainActivity,
    dao: Downloads,
    job: DownloadJob
) {
    DownloadEngine(activity, dao) { _, _, _ -> }.discard(job)
    dao.state(job.id, "cancelled")
}
