/*
 * Queues a job and starts the foreground DownloadService for its id, marking the job paused with a
 * message if Android refuses to start the service.
 */
package com.cyvorio.downloader

import android.Manifest
import android.content.Intent
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

internal suspend fun launchDownload(
    app: CyvoRioApp,
    dao: Downloads,
    job: DownloadJob,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    activity: MainActivity
) {
    // Waits for app recovery to finish before the job is queued.
    app.recovered.await()
    // A result of zero means no job was queued, so no service is started.
    if (dao.queueJob(job.id) == 0) return
    // Android 13 and later need this runtime request before notifications can be posted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    try {
        ContextCompat.startForegroundService(
            activity, Intent(activity, DownloadService::class.java).putExtra("id", job.id)
        )
    } catch (failed: Exception) {
        dao.state(
            job.id, "paused",
            "Android couldn't start the background download. Open the app and try again.",
            failed.stackTraceToString()
        )
    }
}
