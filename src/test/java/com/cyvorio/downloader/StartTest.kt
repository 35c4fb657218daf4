/*
 * Robolectric tests of the app's start and of the database rules: migrating a version 1 file,
 * requeueing, removing history, and the website and referer configuration. Each test first waits
 * for start-up recovery, then stores its own rows through the DAO. The migration test closes the
 * database, writes an old file and runs onCreate again to reach recovery a second time.
 */
package com.cyvorio.downloader

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication() as CyvoRioApp
    /**
     * A getter, because the first test closes and reopens the database.
     */
    private val dao get() = app.db.downloads()

    // Recovery at start runs in the background; the jobs below are stored after it.
    @Before
    fun started() = runBlocking { app.recovered.await() }

    @Test
    fun startMigratesAVersion1FileTranslatesItsMessagesAndPausesInterruptedJobs() = runBlocking {
        // Closed so that the file can be deleted and rebuilt in the old format.
        app.db.close()
        val file = app.getDatabasePath("downloads.db")
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE jobs (id TEXT NOT NULL, url TEXT NOT NULL, name TEXT NOT NULL, kind TEXT NOT NULL, headers TEXT NOT NULL, destination TEXT NOT NULL, audioUrl TEXT NOT NULL, state TEXT NOT NULL, done INTEGER NOT NULL, total INTEGER NOT NULL, bytes INTEGER NOT NULL, speed INTEGER NOT NULL, error TEXT NOT NULL, details TEXT NOT NULL, resultUri TEXT NOT NULL, created INTEGER NOT NULL, PRIMARY KEY(id))")
            db.execSQL("CREATE TABLE assets (jobId TEXT NOT NULL, ordinal INTEGER NOT NULL, url TEXT NOT NULL, size INTEGER NOT NULL, sha256 TEXT NOT NULL, PRIMARY KEY(jobId, ordinal))")
            db.execSQL("INSERT INTO jobs VALUES ('a', 'https://h/a.m3u8', 'a.mp4', 'hls', '{}', '', '', 'downloading', 1, 4, 10, 0, '', '', '', 1)")
            db.execSQL("INSERT INTO jobs VALUES ('b', 'https://h/b.mp4', 'b.mp4', 'direct', '{}', '', '', 'failed', 0, 0, 0, 0, 'Couldn''t download the m3u8 playlist.', 'HTTP 500 from m3u8 playlist', '', 2)")
            // Version 1 makes the next open migrate the file.
            db.version = 1
        }
        // Runs the app's start again: migration, then recovery.
        app.onCreate()
        app.recovered.await()

        val interrupted = dao.get("a")!!
        // A job left downloading is paused by recovery, and migrated rows get resolution 720.
        assertEquals("paused", interrupted.state)
        assertEquals(720, interrupted.resolution)
        val failed = dao.get("b")!!
        // The old "m3u8 playlist" wording is rewritten as "playlist" in both the error and the
        // details.
        assertEquals("Couldn't download the playlist.", failed.error)
        assertEquals("HTTP 500 from playlist", failed.details)
        assertEquals("failed", failed.state)
    }

    @Test
    fun queueJobRequeuesOnlyStoppedJobsAndClearsTheirMessages() = runBlocking {
        val states = listOf("paused", "failed", "cancelled", "queued", "downloading", "complete")
        states.forEach { dao.put(DownloadJob(it, "https://h/$it.mp4", "$it.mp4", "direct", "{}", state = it, error = "e", details = "d")) }

        // queueJob returns how many rows changed, 1 or 0.
        val changed = states.associateWith { dao.queueJob(it) }

        // Only paused, failed and cancelled jobs are requeued.
        assertEquals(mapOf("paused" to 1, "failed" to 1, "cancelled" to 1, "queued" to 0, "downloading" to 0, "complete" to 0), changed)
        assertEquals(listOf("queued", "", ""), dao.get("failed")!!.let { listOf(it.state, it.error, it.details) })
        // Jobs that were not requeued keep their messages.
        assertEquals("e", dao.get("complete")!!.error)
    }

    @Test
    fun removeHistoryKeepsARunningJobWithItsAssetsAndDeletesAFinishedOne() = runBlocking {
        // A merging job counts as running.
        dao.put(DownloadJob("run", "https://h/r.m3u8", "r.mp4", "hls", "{}", state = "merging"))
        dao.put(DownloadJob("old", "https://h/o.m3u8", "o.mp4", "hls", "{}", state = "failed"))
        dao.asset(Asset("run", 0, "https://h/0.ts", 5, "x"))
        dao.asset(Asset("old", 0, "https://h/0.ts", 5, "x"))

        // false means the running job was kept, along with its assets.
        assertFalse(dao.removeHistory("run"))
        assertTrue(dao.removeHistory("old"))

        assertEquals(1, dao.assets("run").size)
        assertEquals(null, dao.get("old"))
        assertEquals(0, dao.assets("old").size)
    }

    @Test
    fun shippedWebsitesAndReferersLoadWithTheirDefaults() {
        val websites = loadDownloadWebsites(app)
        assertEquals(directWebsite, websites.first())
        // Exactly one website is marked as the default.
        assertEquals(1, websites.count { it.isDefault })
        assertEquals("html", websites.first { it.id == "thothub" }.extractor)
        assertEquals("ytdlp", websites.first { it.id == "erome" }.extractor)

        val referers = loadReferers(app)
        assertEquals("none", referers.first { it.isDefault }.id)
        // "xhamster_http" maps to the xhamster referer, and an unknown site falls back to the
        // default "none".
        assertEquals("xhamster", incomingRefererId(Incoming(site = "xhamster_http"), referers))
        assertEquals("none", incomingRefererId(Incoming(site = "direct"), referers))
    }

    @Test
    fun websiteConfigRefusesDuplicatesSecondDefaultsAndSitesWithoutAnExtractor() {
        fun config(vararg sites: String) = """{"websites":[${sites.joinToString(",")}]}"""
        val youtube = """{"id":"youtube","label":"Y","referer":"","default":true}"""
        // A duplicate id and a second default are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { parseDownloadWebsites(config(youtube, youtube)) }
        assertThrows(IllegalArgumentException::class.java) {
            parseDownloadWebsites(config(youtube, """{"id":"erome","label":"E","referer":"","default":true}"""))
        }
        // A website that is not known and has no extractor fails with IllegalStateException
        // instead.
        assertThrows(IllegalStateException::class.java) { parseDownloadWebsites(config("""{"id":"unknown","label":"U","referer":""}""")) }
    }
}
