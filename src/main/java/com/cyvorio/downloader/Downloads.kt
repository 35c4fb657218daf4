/*
 * Declares the storage contract for download jobs and their assets, which are read as a flow or by
 * id and updated in place. Its one default method, removeHistory, combines two of the other
 * methods.
 */
package com.cyvorio.downloader

import kotlinx.coroutines.flow.Flow

interface Downloads {
    fun observe(): Flow<List<DownloadJob>>
    suspend fun get(id: String): DownloadJob?
    suspend fun put(job: DownloadJob)
    suspend fun queueJob(id: String): Int
    suspend fun deleteInactiveJob(id: String): Int
    suspend fun recover()
    suspend fun savedMessages(): List<DownloadJob>
    suspend fun translateMessages(id: String, error: String, details: String)
    suspend fun state(id: String, state: String, error: String = "", details: String = "")
    suspend fun progress(id: String, done: Int, total: Int, bytes: Long, speed: Long)
    suspend fun eta(id: String, eta: String)
    suspend fun asset(asset: Asset)
    suspend fun assets(id: String): List<Asset>
    suspend fun clearAssets(id: String)
    suspend fun complete(id: String, uri: String)
    suspend fun completeMany(id: String, uri: String, uris: String)

    suspend fun removeHistory(id: String): Boolean {
        // A zero count means nothing was deleted, so the assets stay and false is returned; assets
        // are cleared only once the job row is gone.
        if (deleteInactiveJob(id) == 0) return false
        clearAssets(id)
        return true
    }
}
