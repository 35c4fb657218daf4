/*
 * Throttles download progress and publishes it to Compose state on the main thread. Callers pass
 * one shared LongRef that keeps the last post time across calls. A skipped call changes nothing,
 * so the UI shows the byte count from the most recent post.
 */
package com.cyvorio.downloader

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportDownloadProgress(
    last: Ref.LongRef,
    progress: MutableState<Float>,
    status: MutableState<String>,
    bytes: Long,
    contentLength: Long,
) {
    // Post at most one update every 200 ms, but always post the final one.
    val now = SystemClock.elapsedRealtime()
    if (now - last.element < 200 && bytes != contentLength) return
    last.element = now
    withContext(Dispatchers.Main) {
        // contentLength must be positive. For example, 5242880 of 10485760 bytes gives 0.5 and the
        // status "Downloading update (5.0 / 10.0 MB)…".
        progress.value = bytes.toFloat() / contentLength.toFloat()
        status.value = String.format(
            Locale.US,
            "Downloading update (%.1f / %.1f MB)…",
            bytes / (1024.0 * 1024.0),
            contentLength / (1024.0 * 1024.0),
        )
    }
}
