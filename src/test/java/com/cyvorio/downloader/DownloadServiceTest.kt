/*
 * Runs whole downloads through the service under Robolectric, against a local file server with
 * media made once by ffmpeg. Each test submits a job through Host and waits until its row reaches
 * one of the given states. It then checks the saved file against the source byte for byte or for
 * playability, along with request counts and stored rows. Ranged, unranged, HLS, chosen folder,
 * resume, forbidden, pause and yt-dlp paths each get one test.
 */
package com.cyvorio.downloader

import android.provider.DocumentsContract
import com.cyvorio.downloader.host.Device
import com.cyvorio.downloader.host.RealFileMediaExtractor
import com.cyvorio.downloader.host.sharedStorage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealFileMediaExtractor::class])
class DownloadServiceTest {
    private val host = Host()

    private fun gallery(name: String) = File(sharedStorage(host.app), "Movies/CyvoRio/$name")

    /**
     * An empty destination saves under Movies/CyvoRio in shared storage, where gallery looks; the
     * file name is the id plus .mp4.
     */
    private fun job(id: String, url: String, kind: String, destination: String = "", website: String = "") =
        DownloadJob(id, url, "$id.mp4", kind, headerJson("", "", ""), destination, website = website)

    @Test
    fun directFileOfTwoMegabytesArrivesInFourRangesAndIsSavedToTheGallery() {
        val server = FileServer(media)
        host.submit(job("direct", server.url("big.mp4"), "direct"))

        // Waiting for failed as well returns early on failure, and the next assertion shows the
        // row's details as its message.
        val done = host.await("direct", "complete", "failed")

        assertEquals(done.details, "complete", done.state)
        // The file over 2 MiB is fetched in exactly four range requests.
        assertEquals(4, server.rangeRequests.get())
        assertTrue(gallery("direct.mp4").readBytes().contentEquals(File(media, "big.mp4").readBytes()))
        assertTrue(playable(gallery("direct.mp4")))
    }

    @Test
    fun directFileWithoutRangesArrivesAsOneStream() {
        val server = FileServer(media, ranges = false)
        host.submit(job("single", server.url("big.mp4"), "direct"))

        assertEquals("complete", host.await("single", "complete", "failed").state)
        assertEquals(0, server.rangeRequests.get())
        assertTrue(gallery("single.mp4").readBytes().contentEquals(File(media, "big.mp4").readBytes()))
    }

    @Test
    fun aWholeAnswerToARangeRequestRestartsTheTransferAsOneStream() {
        // The server answers a range request with the whole file, and the result must still match
        // the source.
        val server = FileServer(media).apply { ignoreRanges = true }
        host.submit(job("ignored", server.url("big.mp4"), "direct"))

        assertEquals("complete", host.await("ignored", "complete", "failed").state)
        assertTrue(gallery("ignored.mp4").readBytes().contentEquals(File(media, "big.mp4").readBytes()))
    }

    @Test
    fun hlsMediaPlaylistIsMergedVerifiedAndSavedToTheGallery() {
        val server = FileServer(media)
        host.submit(job("hls", server.url("v.m3u8"), Quality("", "").kind))

        val done = host.await("hls", "complete", "failed")

        assertEquals(done.details, "complete", done.state)
        assertTrue(playable(gallery("hls.mp4")))
        // Each segment is fetched once, and the job's stored assets are cleared after completion.
        assertEquals(listOf(1, 1, 1), listOf("v0.ts", "v1.ts", "v2.ts").map { server.gets[it]?.get() })
        assertTrue(runBlocking { host.dao.assets("hls") }.isEmpty())
    }

    @Test
    fun hlsIsSavedToAChosenFolder() {
        // A tree URI for Download/Picked on the primary volume; the result URI keeps the tree
        // form, and the file lands in that folder.
        val tree = DocumentsContract.buildTreeDocumentUri(Device.DOCUMENTS, "primary:Download/Picked").toString()
        host.submit(job("tree", FileServer(media).url("v.m3u8"), "hls", destination = tree))

        val done = host.await("tree", "complete", "failed")

        assertEquals(done.details, "complete", done.state)
        assertTrue(done.resultUri.startsWith("content://${Device.DOCUMENTS}/tree/"))
        assertTrue(playable(File(sharedStorage(host.app), "Download/Picked/tree.mp4")))
    }

    @Test
    fun aResumedHlsJobFetchesOnlyTheSegmentsItHasNot() {
        // A 500 on the last segment fails the job after the first two segments are stored as
        // assets.
        val server = FileServer(media).apply { codes["v2.ts"] = 500 }
        host.submit(job("resume", server.url("v.m3u8"), "hls"))
        assertEquals("failed", host.await("resume", "complete", "failed").state)
        assertEquals(2, runBlocking { host.dao.assets("resume") }.size)

        server.codes.clear()
        // The failed row is queued again rather than added, so it reports reused and queued.
        assertEquals(StartOutcome(true, "queued"), host.submit(job("resume", server.url("v.m3u8"), "hls")))

        assertEquals("complete", host.await("resume", "complete", "failed").state)
        // v2.ts is fetched four times in all: the failed requests of the first run plus the final
        // success. The first two segments are not fetched again.
        assertEquals(listOf(1, 1, 4), listOf("v0.ts", "v1.ts", "v2.ts").map { server.gets[it]?.get() })
    }

    @Test
    fun aForbiddenFileEndsFailedWithThe403InItsDetails() {
        // A 403 gets the generic summary, while the status appears in the details.
        val server = FileServer(media).apply { codes["big.mp4"] = 403 }
        host.submit(job("denied", server.url("big.mp4"), "direct"))

        val failed = host.await("denied", "complete", "failed")

        assertEquals("failed", failed.state)
        assertEquals("The download failed. See Details.", failed.error)
        assertTrue(hasHttp403Error(failed.error, failed.details))
    }

    @Test
    fun pauseStopsTheTransferAndAResumeCompletesIt() {
        // Throttled to 200,000 bytes a second, so the file over 2 MiB takes more than ten seconds
        // and can be paused partway.
        val server = FileServer(media).apply { bytesPerSecond = 200_000 }
        host.submit(job("pause", server.url("big.mp4"), "direct"))
        host.await("pause", "downloading")
        Thread.sleep(500)

        // Writing paused makes the service's watcher stop the run; the byte count must then stay
        // the same for a second.
        runBlocking { host.dao.state("pause", "paused") }
        Thread.sleep(1500)
        val paused = host.await("pause", "paused")
        Thread.sleep(1000)
        assertEquals(paused.bytes, runBlocking { host.dao.get("pause") }!!.bytes)

        // Reset to 0 before the resubmit queues the paused row again.
        server.bytesPerSecond = 0
        host.submit(job("pause", server.url("big.mp4"), "direct"))
        assertEquals("complete", host.await("pause", "complete", "failed").state)
        assertTrue(gallery("pause.mp4").readBytes().contentEquals(File(media, "big.mp4").readBytes()))
    }

    @Test
    fun aYtDlpSiteIsDownloadedWithYtDlp() {
        val server = FileServer(media)
        host.submit(job("site", server.url("big.mp4"), "ytdlp", website = "camwhores"))

        val done = host.await("site", "complete", "failed")

        assertEquals(done.details, "complete", done.state)
        assertTrue(playable(gallery("site.mp4")))
    }

    companion object {
        /** Test media made once with ffmpeg: a direct MP4 over 2 MiB and an HLS playlist of three segments. */
        val media: File by lazy {
            // Built only when v.m3u8 is missing. big.mp4 is 2 s of lossless 1280x720 video, which
            // makes it large. The HLS stream is 6 s cut into 2 s segments, with a keyframe every
            // 25 frames at 25 fps, giving three segments, v0.ts to v2.ts.
            File("target/test-media").apply {
                if (!File(this, "v.m3u8").exists()) {
                    mkdirs()
                    ffmpeg(this, "-f", "lavfi", "-i", "testsrc2=s=1280x720:r=25:d=2", "-f", "lavfi", "-i", "sine=d=2",
                        "-c:v", "libx264", "-qp", "0", "-preset", "ultrafast", "-c:a", "aac", "-shortest", "big.mp4")
                    ffmpeg(this, "-f", "lavfi", "-i", "testsrc2=s=320x240:r=25:d=6", "-f", "lavfi", "-i", "sine=d=6",
                        "-c:v", "libx264", "-g", "25", "-preset", "ultrafast", "-c:a", "aac", "-shortest",
                        "-f", "hls", "-hls_time", "2", "-hls_playlist_type", "vod", "v.m3u8")
                }
            }
        }
    }
}
