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
        val p = File(dir, media.assetName(i))
        val a = old[i]
        // Reuse needs a matching URL, a non-zero size, and an on-disk length and digest equal to
        // the stored record.
        val reused =
            (
                a != null && a.url == url && a.size > 0 &&
                    p.length() == a.size &&
                    digest(p) == a.sha256
            )
        if (!reused) {
            // The download goes to a .part file and is then renamed, so p only ever appears
            // complete.
            val tmp = File(dir, "asset_$i.part")
            network.file(url, tmp)
            require(tmp.length() > 0) { "Empty segment" }
            check(tmp.renameTo(p)) { "Couldn't save segment $i" }
            // Recorded after the rename, so the size and digest describe the saved file.
            engine.dao.asset(Asset(job.id, i, url, p.length(), digest(p)))
        }
        recordSegment(mutex, done, downloadedBytes, newlyDownloaded, start, engine, job, media, p.length(), !reused)
    }
}
