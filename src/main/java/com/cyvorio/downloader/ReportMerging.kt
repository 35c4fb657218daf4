/*
 * Records merge progress as a truncated percent, in the dao and engine.
 */
package com.cyvorio.downloader

/** Report merge progress as a percentage. */
internal suspend fun reportMerging(
    engine: DownloadEngine,
    job: DownloadJob,
    bytes: Long,
    fraction: Double,
) {
    // Example: 0.456 gives 45.
    engine.dao.progress(job.id, (fraction * 100).toInt(), 100, bytes, 0)
    engine.update("merging", (fraction * 100).toInt(), 100)
}
