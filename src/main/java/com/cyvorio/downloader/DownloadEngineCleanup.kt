/*
 * Finishes a download: records it complete with the uri, then deletes the pending file, working
 * directory and stored assets.
 */
package com.cyvorio.downloader

import java.io.File

internal suspend fun cleanupDownload(engine: DownloadEngine, job: DownloadJob, uri: String, pending: File, dir: File) {
    engine.dao.complete(job.id, uri)
    pending.delete()
    dir.deleteRecursively()
    engine.dao.clearAssets(job.id)
}
