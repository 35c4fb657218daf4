/*
 * Shares segment downloads among four coroutines launched in the given scope, all drawing indices
 * from one atomic cursor so no segment is claimed twice; counters and the mutex pass straight
 * through, and awaitAll returns when every worker ends or throws the first failure.
 */
package com.cyvorio.downloader

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex

/** Runs four workers over a shared segment cursor and waits for all of them. */
internal suspend fun runWorkers(
    scope: CoroutineScope,
    media: HlsMedia,
    dir: File,
    old: Map<Int, Asset>,
    network: MediaHttp,
    engine: DownloadEngine,
    job: DownloadJob,
    mutex: Mutex,
    done: Ref.IntRef,
    downloadedBytes: Ref.LongRef,
    newlyDownloaded: Ref.LongRef,
    start: Long,
) = run {
    // Starts at zero; getAndIncrement gives each worker the next index.
    val cursor = AtomicInteger()
    List(4) {
        scope.async {
            runSegments(
                this,
                cursor,
                media,
                dir,
                old,
                network,
                engine,
                job,
                mutex,
                done,
                downloadedBytes,
                newlyDownloaded,
                start)
            }
    }.awaitAll()
}
