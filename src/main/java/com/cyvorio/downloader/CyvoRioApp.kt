/*
 * Holds the app-wide objects: the Room database, a background IO coroutine scope and the in-memory
 * download queue. onCreate opens the database, upgrading version 1 files with the 1→2 migration.
 * It then starts one background job that translates stored messages and then recovers interrupted
 * downloads. Other code can await `recovered` to know that job has finished. `db` and `recovered`
 * are lateinit, so nothing may read them before onCreate has run.
 */
package com.cyvorio.downloader

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

class CyvoRioApp : Application() {
    lateinit var db: DownloadDatabase

    /**
     * Completes when translation and recovery finish; an exception thrown in that job is kept and
     * rethrown to whoever awaits it.
     */
    lateinit var recovered: Deferred<Unit>

    /**
     * With SupervisorJob, one failing child coroutine does not cancel the scope's other
     * coroutines.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val downloads = DownloadQueue()

    /** Starts (or wakes) the foreground DownloadService, which runs the queued jobs. */
    fun startWorker() {
        ContextCompat.startForegroundService(this, Intent(this, DownloadService::class.java))
    }

    override fun onCreate() {
        super.onCreate()
        db = Room.databaseBuilder(this, DownloadDatabase::class.java, "downloads.db")
            .addMigrations(object : Migration(1, 2) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.execSQL("ALTER TABLE jobs ADD COLUMN website TEXT NOT NULL DEFAULT ''")
                    database.execSQL("ALTER TABLE jobs ADD COLUMN resolution INTEGER NOT NULL DEFAULT 720")
                    database.execSQL("ALTER TABLE jobs ADD COLUMN sourceUrl TEXT NOT NULL DEFAULT ''")
                    database.execSQL("ALTER TABLE jobs ADD COLUMN resultUris TEXT NOT NULL DEFAULT ''")
                    database.execSQL("ALTER TABLE jobs ADD COLUMN eta TEXT NOT NULL DEFAULT ''")
                }
            })
            .build()
        // Legacy messages are translated before interrupted downloads are recovered.
        recovered = scope.async {
            translateLegacyMessages(this@CyvoRioApp, db.downloads())
            db.downloads().recover()
        }
    }
}
