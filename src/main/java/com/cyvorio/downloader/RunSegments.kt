package com.cyvorio.downloader

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex

/** Worker loop: claims segments through the shared cursor, reuses verified ones and downloads the rest. */
internal suspend fun runSegments(
    scope: CoroutineScope,
    cursor: AtomicInteger,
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
) {
    while (true) {
        // getAndIncrement gives every worker a distinct index, and each worker stops once the
        // cursor passes the last asset.
        val i = cursor.getAndIncrement()
        if (i >= media.assets.size) return
        scope.ensureActive()
        val url = media.assets[i]
        val segment = File(dir, media.assetName(i))
        val saved = old[i]
        // Reuse needs a matching URL, a non-zero size, and an on-disk length and digest equal to
        // the stored record.
        val reused =
            (
                saved != null && saved.url == url && saved.size > 0 &&
                    segment.length() == saved.size &&
                    digest(segment) == saved.sha256
            )
        if (!reused) {
            // The download goes to a .part file and is then renamed, so segment only ever appears
            // complete.
            val tmp = File(dir, "asset_$i.part")
            network.file(url, tmp)
            require(tmp.length() > 0) { "Empty segment" }
            check(tmp.renameTo(segment)) { "Couldn't save segment $i" }
            // Recorded after the rename, so the size and digest describe the saved file.
            engine.dao.asset(Asset(job.id, i, url, segment.length(), digest(segment)))
        }
        recordSegment(mutex, done, downloadedBytes, newlyDownloaded, start, engine, job, media, segment.length(), !reused)
    }
}
