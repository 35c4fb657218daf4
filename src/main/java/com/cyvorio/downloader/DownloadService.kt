/*
 * Runs queued download jobs from the database inside a foreground service. A start command posts
 * the notification, sets startRequested and launches a single worker in the app's scope. The
 * worker keeps taking the oldest queued row and runs each one beside a watcher that stops it when
 * the row is paused, cancelled or deleted. startRequested and worker are touched only on the main
 * thread, so a start that arrives while the queue drains keeps the worker going instead of racing
 * the stop.
 */
package com.cyvorio.downloader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the queued jobs one at a time, oldest first, in the app's scope, and stops itself once
 * nothing is queued.
 */
class DownloadService : Service() {
    private val app get() = application as CyvoRioApp
    private val notifications get() = getSystemService(NotificationManager::class.java)!!
    /**
     * Non-null while runQueue is active; a further start only refreshes the notification and the
     * flag.
     */
    private var worker: Job? = null

    // Set by every start; the worker checks it on the main thread before it stops the service.
    private var startRequested = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW)
        )
        // Promoted on every start, before any work; a total of 0 makes the bar indeterminate.
        startForeground(NOTIFICATION, notification("CyvoRio", "Preparing downloads", 0, 0), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        startRequested = true
        if (worker == null) worker = app.scope.launch { runQueue() }
        return START_NOT_STICKY
    }

    private suspend fun runQueue() {
        // No job is read before app.recovered completes.
        app.recovered.await()
        val dao = app.db.downloads()
        do {
            // Cleared before draining, so any start from here on is seen by the check below and
            // causes one more pass.
            withContext(Dispatchers.Main) { startRequested = false }
            while (true) {
                // A fresh snapshot is read each round, so jobs queued while another ran are found;
                // the smallest created wins, and no queued row ends the pass.
                val job = dao.observe().first().filter { it.state == "queued" }.minByOrNull { it.created } ?: break
                runJob(dao, job)
            }
        } while (withContext(Dispatchers.Main) {
                // With no new start, the worker clears itself and stops the service in the same
                // main-thread block, so no start command can run between the check and stopSelf.
                startRequested || false.also {
                    worker = null
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            })
    }

    private suspend fun runJob(dao: Downloads, job: DownloadJob) = coroutineScope {
        val engine = DownloadEngine(this@DownloadService, dao) { state, done, total ->
            notifications.notify(NOTIFICATION, notification(job.name, state, done, total))
        }
        val run = launch {
            try {
                DownloadRunBlock(job, engine).run()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failed: Exception) {
                // A failure caused by stopping a paused or cancelled job keeps the state the user set.
                currentCoroutineContext().ensureActive()
                // ensureActive throws if the watcher cancelled this job, so a paused or cancelled
                // row is not overwritten with failed.
                dao.state(job.id, "failed", failureSummary(failed), failed.stackTraceToString())
            }
        }
        // Pausing, cancelling or deleting the running job from the history stops it.
        val watcher = launch {
            // Completes once no row with this id is in a state other than paused or cancelled: a
            // pause, a cancel or a deletion. A row that ends complete or failed does not match.
            dao.observe().first { jobs -> jobs.none { it.id == job.id && it.state !in listOf("paused", "cancelled") } }
            run.cancel()
            engine.stop()
        }
        // The watcher is cancelled after the run ends; otherwise coroutineScope would wait on it
        // forever.
        run.join()
        watcher.cancel()
    }

    /**
     * done is capped at total, and a total of 0 gives an indeterminate bar.
     */
    private fun notification(title: String, state: String, done: Int, total: Int): Notification =
        Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(title)
            .setContentText(state)
            .setProgress(total, done.coerceAtMost(total), total == 0)
            .setOngoing(true)
            .build()

    companion object {
        private const val CHANNEL = "downloads"
        private const val NOTIFICATION = 1
    }
}

/**
 * Known failure types keep their own text. Anything else gets a generic line, while the stack
 * trace goes into the row's details.
 */
internal fun failureSummary(failure: Exception): String = when (failure) {
    is DownloadFailure -> failure.summary
    is UnsupportedHls, is UnsupportedRuntime -> failure.message.orEmpty()
    else -> "The download failed. See Details."
}
