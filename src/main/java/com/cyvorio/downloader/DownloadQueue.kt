package com.cyvorio.downloader

/**
 * What submitting a job did: whether an existing job with its id was reused, and the state the
 * submission left it in ("queued", "running" or "done").
 */
data class StartOutcome(val reused: Boolean, val state: String)

class DownloadQueue {
    /**
     * A new id is stored and queued. An existing paused, failed or cancelled job is queued again;
     * an active one keeps running and a complete one stays done.
     */
    suspend fun startOrReuse(dao: Downloads, job: DownloadJob): StartOutcome {
        val existing = dao.get(job.id) ?: return dao.put(job).let { StartOutcome(false, "queued") }
        return when {
            dao.queueJob(existing.id) > 0 -> StartOutcome(true, "queued")
            existing.state == "complete" -> StartOutcome(true, "done")
            else -> StartOutcome(true, "running")
        }
    }
}
