package com.cyvorio.downloader

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertTextContains
import androidx.test.core.app.ActivityScenario
import com.cyvorio.downloader.host.Device
import com.cyvorio.downloader.host.RealFileMediaExtractor
import com.cyvorio.downloader.host.sharedStorage
import java.io.File
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MainScreenTest {
    /**
     * An empty rule, because the activity is launched separately by ActivityScenario in open.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val host = Host()
    private val dao get() = host.dao

    /**
     * The current screen; open closes it before launching the next, so only one MainActivity is
     * running at a time.
     */
    private var screen: ActivityScenario<MainActivity>? = null

    private fun open(intent: Intent? = null) {
        screen?.close()
        // setClass points any given intent at MainActivity, so tests pass VIEW or SEND intents
        // without naming a component.
        screen = ActivityScenario.launch((intent ?: Intent(Intent.ACTION_MAIN)).setClass(host.app, MainActivity::class.java))
    }

    /**
     * Fields are found by their set-text action, in semantics-tree order; the tests use 0 for the
     * URL and 1 for the file name.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]


    /**
     * Null when no job with that id is stored.
     */
    private fun job(id: String) = runBlocking { dao.get(id) }

    @Test
    fun aDirectLinkFromTheLinkTabIsQueuedInTheHistory() {
        open()
        field(0).performTextInput("https://cdn.example/clip.mp4")
        compose.onNodeWithText("Download Video").performClick()

        compose.shows("Queued")
        // The id is the same one the app derives for this request; "!!" fails the test if no such
        // job was stored.
        val queued = job(downloadRequestId("m3u8", "direct", "https://cdn.example/clip.mp4"))!!
        assertEquals(listOf("direct", "https://cdn.example/clip.mp4", "video.mp4"), listOf(queued.kind, queued.url, queued.name))
        // The service start is only requested here and not delivered, so the job stays queued.
        assertEquals(DownloadService::class.java.name, shadowOf(host.app).nextStartedService.component!!.className)
        // The notification permission must be the only permission requested.
        screen!!.onActivity { assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single()) }
    }

    @Test
    fun aPickedFolderBecomesTheDestinationUntilTheDefaultIsChosen() {
        open()
        compose.onNodeWithText("Browse").performClick()
        val tree = DocumentsContract.buildTreeDocumentUri(Device.DOCUMENTS, "primary:Download/Picked")
        screen!!.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
            // Feeds the tree URI back to the activity, as if the user had picked the folder.
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        }
        compose.shows("Download/Picked")

        compose.onNodeWithText("Browse").performClick()
        compose.onNodeWithText("Use default folder").performClick()
        compose.shows("Movies/CyvoRio")
    }

    @Test
    fun helpAndSupportOpensItsLinksAndTellsWhenNoAppCan() {
        open()
        compose.onNodeWithContentDescription("Help & Support").performClick()
        compose.shows("v1.0")
        compose.onNodeWithText("support@example.com").performClick()
        val email = shadowOf(host.app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:support@example.com"), listOf(email.action, email.dataString))

        // From here on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, so the next link reaches the app's fallback message; the
        // earlier mail intent was started before this was switched on.
        shadowOf(host.app).checkActivities(true)
        compose.onNodeWithText("example.com/help").performClick()
        compose.shows("No app is available to open this link.")
    }

    @Test
    fun anEmptyUrlShowsThePlaylistError() {
        open()
        compose.onNodeWithText("Download Video").performClick()
        compose.shows("Couldn't download the playlist. Check the URL and Referer, or get a fresh link.")
    }

    @Test
    fun anHlsMasterOpensSelectQualityAndTheChoiceIsQueued() {
        val dir = File("target/master").apply { mkdirs() }
        // Two variants; only low.m3u8 exists because only the 640x360 choice is downloaded.
        File(dir, "master.m3u8").writeText("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh.m3u8\n")
        // A finished media playlist (with ENDLIST) holding one 2-second segment.
        File(dir, "low.m3u8").writeText("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\na.ts\n#EXT-X-ENDLIST\n")
        val server = FileServer(dir)
        open()
        field(0).performTextInput(server.url("master.m3u8"))
        compose.onNodeWithText("Download Video").performClick()

        compose.shows("Select quality")
        compose.onNodeWithText("640x360").performClick()
        // The dialog has its own "Download Video" button; the last node carrying that text is the
        // one clicked.
        compose.onAllNodesWithText("Download Video").onLast().performClick()

        compose.shows("Queued")
        // The id is built from the chosen variant's URL with the same arguments as for a direct
        // link, while the stored kind is "hls".
        val queued = job(downloadRequestId("m3u8", "direct", server.url("low.m3u8")))!!
        assertEquals("hls", queued.kind)
        assertEquals(server.url("low.m3u8"), queued.url)
        compose.onNodeWithText("Select quality").assertDoesNotExist()
    }

    @Test
    fun aWebsitePageLoadsItsOptionsPreselectsTheResolutionAndFillsTheName() {
        val dir = File("target/page").apply { mkdirs() }
        // Two sources and a page title; the name field is expected to take the title plus ".mp4".
        File(dir, "watch.html").writeText("<html><head><title>Sample clip</title></head><body><video><source src=\"/clip_1080p.mp4\"><source src=\"/clip_720p.mp4\"></video></body></html>")
        val page = FileServer(dir).url("watch.html")
        open()
        compose.onNodeWithText("Website").performClick()
        // The site picker shows YouTube until another site is chosen.
        compose.onNodeWithText("YouTube").performClick()
        compose.onNodeWithText("ThotHub").performClick()
        field(0).performTextInput(page)

        compose.shows("1080p")
        field(1).assertTextContains("Sample clip.mp4")
        // Recreating the activity checks that the loaded options survive a configuration change.
        screen!!.recreate()
        compose.shows("1080p")
        compose.onNodeWithText("Download Video").performClick()

        compose.shows("Queued")
        val queued = runBlocking { dao.observe().first() }.single()
        // The queued job carries resolution 720 and the page as its source, although the list also
        // offers 1080p.
        assertEquals(listOf("direct", "thothub", page, 720), listOf(queued.kind, queued.website, queued.sourceUrl, queued.resolution))
        // The relative source path is resolved against the page's server.
        assertTrue(queued.url.endsWith("/clip_720p.mp4"))
    }

    @Test
    fun aYtDlpSiteReadsItsQualitiesWithYtDlp() {
        val video = FileServer(DownloadServiceTest.media).url("big.mp4")
        open()
        compose.onNodeWithText("Website").performClick()
        field(0).performTextInput(video)

        compose.shows("720p")
        field(1).assertTextContains("big.mp4")
        compose.onNodeWithText("Download Video").performClick()

        compose.shows("Queued")
        val queued = runBlocking { dao.observe().first() }.single()
        // Without a site choice, the Website tab queues the job as a yt-dlp download for youtube.
        assertEquals(listOf("ytdlp", "youtube", video, 720), listOf(queued.kind, queued.website, queued.url, queued.resolution))
    }

    @Test
    @Config(shadows = [RealFileMediaExtractor::class])
    fun aMissAvPageIsReadAndDownloadedWithBrowserImpersonation() {
        // Written into the media folder so that the relative source "big.mp4" is served by the
        // same FileServer.
        File(DownloadServiceTest.media, "missav.html").writeText("<html><head><title>Clip</title></head><body><video><source src=\"big.mp4\" type=\"video/mp4\"></video></body></html>")
        open()
        compose.onNodeWithText("Website").performClick()
        compose.onNodeWithText("YouTube").performClick()
        compose.onNodeWithText("MissAV").performClick()
        field(0).performTextInput(FileServer(DownloadServiceTest.media).url("missav.html"))

        compose.shows("Best available")
        compose.onNodeWithText("Download Video").performClick()

        compose.shows("Queued")
        val queued = runBlocking { dao.observe().first() }.single()
        // The whole download runs; the job's details become the assertion message if it does not
        // complete.
        val done = host.await(queued.id, "complete", "failed")
        assertEquals(done.details, "complete", done.state)
        // The result must land under Movies/CyvoRio in shared storage with the job's name and
        // contain a video stream.
        assertTrue(playable(File(sharedStorage(host.app), "Movies/CyvoRio/${queued.name}")))
    }

    @Test
    fun thePasteIconFillsTheUrl() {
        open()
        // The clipboard text has spaces around the link.
        host.app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", " https://cdn.example/p.mp4 "))
        compose.onNodeWithContentDescription("Paste URL").performClick()
        field(0).assertTextContains("https://cdn.example/p.mp4")
    }

    @Test
    fun incomingLinksFillTheirTabAndANoteShowsUntilClosed() {
        // file_name is Base64-encoded, and the name field shows it with ".mp4" added.
        val name = Base64.getEncoder().encodeToString("Clip".toByteArray())
        open(Intent(Intent.ACTION_VIEW, Uri.parse("cyvorio://open?url=https://cdn.example/v.m3u8&file_name=$name&referer_id=xhamster")))
        field(0).assertTextContains("https://cdn.example/v.m3u8")
        field(1).assertTextContains("Clip.mp4")
        compose.shows("xHamster")

        // A shared text has the link picked out of the words around it.
        open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look https://cdn.example/shared.mp4 now"))
        field(0).assertTextContains("https://cdn.example/shared.mp4")

        // mode=download with site=vk selects the VK Video site for the link.
        open(Intent(Intent.ACTION_VIEW, Uri.parse("cyvorio://open?mode=download&site=vk&url=https://vk.example/video-1_2")))
        compose.shows("VK Video")
        field(0).assertTextContains("https://vk.example/video-1_2")

        // A separate audio_url shows a note rather than filling the link.
        open(Intent(Intent.ACTION_VIEW, Uri.parse("cyvorio://open?url=https://cdn.example/v.mp4&audio_url=https://cdn.example/a.m4a")))
        compose.shows("Separate audio/video merging is not supported in this app.")
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Separate audio/video merging is not supported in this app.").assertDoesNotExist()
    }

    @Test
    fun eachHistoryActionInItsState() {
        // Stored directly as downloading, and no start is delivered to the service, so only the
        // screen's actions move it.
        runBlocking { dao.put(DownloadJob("h", "https://cdn.example/h.mp4", "h.mp4", "direct", "{}", state = "downloading")) }
        open()
        compose.shows("Downloading")
        compose.onNodeWithText("Pause").performClick()
        compose.shows("Paused")
        compose.onNodeWithText("Resume / Retry").performClick()
        compose.shows("Queued")
        assertEquals("queued", job("h")!!.state)
        compose.onNodeWithText("Cancel").performClick()
        compose.shows("Cancelled")

        // An export left pending in MediaStore and the job's folder are cleared.
        val pending = host.app.contentResolver.insert(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 1) }
        )!!
        val folder = File(host.app.noBackupFilesDir, "jobs/h").apply { mkdirs() }
        // The job folder records the pending row's URI in the PENDING_EXPORT file, which is how
        // the clear action finds it.
        File(folder, PENDING_EXPORT).writeText(pending.toString())
        compose.onNodeWithText("Cancel and clear temporary files").performClick()
        // Clearing happens in the background, so the test waits for the folder to go.
        compose.waitUntil(10_000) { !folder.exists() }
        // A null cursor shows the pending row was deleted.
        assertNull(host.app.contentResolver.query(pending, null, null, null, null))
        assertEquals("cancelled", job("h")!!.state)

        compose.onNodeWithContentDescription("Delete history item").performClick()
        compose.waitUntil(10_000) { job("h") == null }

        runBlocking { dao.put(DownloadJob("f", "https://cdn.example/f.mp4", "f.mp4", "direct", "{}", state = "failed", error = "The download failed. See Details.", details = "HTTP 403")) }
        compose.shows("Open 1.1.1.1")
        runBlocking { dao.put(DownloadJob("c", "https://cdn.example/c.mp4", "c.mp4", "direct", "{}", state = "complete", resultUri = "content://media/external/video/media/7")) }
        compose.shows("Open video")
        compose.onNodeWithText("Open video").performClick()
        val view = shadowOf(host.app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "content://media/external/video/media/7"), listOf(view.action, view.dataString))
        // The viewer must get a read grant for the content URI.
        assertFalse(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION == 0)
    }
}
