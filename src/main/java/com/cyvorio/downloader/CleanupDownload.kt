package com.cyvorio.downloader

import java.io.File

/** Persists completion and then clears transient assets. */
internal suspend fun cleanupDownload(
    engine: DownloadEngine,
    job: DownloadJob,
    uri: String,
    dir: File,
) {
    // Completion is stored first, so a crash during cleanup leaves a completed job.
    engine.dao.complete(job.id, uri)
    dir.deleteRecursively()
    engine.dao.clearAssets(job.id)
}
