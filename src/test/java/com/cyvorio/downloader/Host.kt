package com.cyvorio.downloader

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.cyvorio.downloader.host.Device
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Runs ffmpeg to make test media in a folder. */
fun ffmpeg(dir: File, vararg args: String) {
    // "-v error" limits the log to errors and "-y" overwrites existing outputs; stderr is merged
    // into stdout so the failure message carries ffmpeg's own error text.
    val process = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).directory(dir).redirectErrorStream(true).start()
    // The output is read to the end before waitFor, so the process cannot stall on a full pipe
    // while the test waits for it.
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { output }
}

/** Whether ffprobe reads a video stream from the file. */
fun playable(file: File): Boolean {
    val process = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=codec_type", "-of", "csv=p=0", file.path).start()
    // "v:0" with "csv=p=0" prints only the first video stream's codec_type, so a file with video
    // prints exactly "video"; a file without any prints nothing and gives false.
    return process.inputStream.bufferedReader().readText().trim() == "video" && process.waitFor() == 0
}

/** Serves the files of a folder, with byte ranges and an ETag unless told otherwise. */
class FileServer(val dir: File, var ranges: Boolean = true) : Dispatcher() {
    /**
     * GET counts keyed by the request's last path segment; HEAD requests are not counted.
     */
    val gets = ConcurrentHashMap<String, AtomicInteger>()
    val rangeRequests = AtomicInteger()
    /**
     * A name mapped here gets that bare status code before the file is looked up, so it answers
     * even for files that don't exist.
     */
    val codes = ConcurrentHashMap<String, Int>()
    /**
     * When set, the Accept-Ranges and ETag headers are still sent, but a range request gets the
     * whole file with status 200.
     */
    var ignoreRanges = false
    /**
     * Zero or less means no throttling.
     */
    var bytesPerSecond = 0L
    /**
     * Binds to the loopback address on a free port (port 0) as soon as the server is constructed.
     */
    val server = MockWebServer().apply { dispatcher = this@FileServer; start(java.net.InetAddress.getByName("127.0.0.1"), 0) }

    fun url(name: String) = server.url("/$name").toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Only the last segment is used, so "/a/b.ts" serves dir/b.ts.
        val name = request.requestUrl!!.pathSegments.last()
        if (request.method == "GET") gets.getOrPut(name) { AtomicInteger() }.incrementAndGet()
        codes[name]?.let { return MockResponse().setResponseCode(it) }
        val file = File(dir, name)
        if (!file.isFile) return MockResponse().setResponseCode(404)
        // Anything other than these three extensions is served as video/mp4, for example "big.mp4"
        // or "clip.bin".
        val type = mapOf("m3u8" to "application/vnd.apple.mpegurl", "ts" to "video/mp2t", "html" to "text/html").getOrDefault(file.extension, "video/mp4")
        val response = MockResponse().setHeader("Content-Type", type)
        // The ETag is the quoted file length, e.g. "\"1000\"" for a 1000-byte file.
        if (ranges) response.setHeader("Accept-Ranges", "bytes").setHeader("ETag", "\"${file.length()}\"")
        if (request.method == "HEAD") return response.setHeader("Content-Length", file.length())
        var bytes = file.readBytes()
        // Only a closed range such as "bytes=0-99" matches; "bytes=0-" gets the whole file with
        // 200 and is not counted.
        val range = Regex("""bytes=(\d+)-(\d+)""").matchEntire(request.getHeader("Range").orEmpty())
        // Counted even when ranges are off or ignored, so tests can see that the client asked.
        if (range != null) rangeRequests.incrementAndGet()
        if (range != null && ranges && !ignoreRanges) {
            val (start, end) = range.destructured
            // The end is inclusive: "bytes=0-99" sends 100 bytes with Content-Range "bytes
            // 0-99/<length>".
            bytes = bytes.copyOfRange(start.toInt(), end.toInt() + 1)
            response.setResponseCode(206).setHeader("Content-Range", "bytes $start-$end/${file.length()}")
        }
        // Sends bytesPerSecond/10 bytes every 100 ms; 50000 gives 5000 bytes per step.
        if (bytesPerSecond > 0) response.throttleBody(bytesPerSecond / 10, 100, TimeUnit.MILLISECONDS)
        return response.setBody(Buffer().write(bytes))
    }
}

/** The app as Robolectric started it, with the device's stand-ins, and its download service. */
class Host {
    val app = RuntimeEnvironment.getApplication() as CyvoRioApp
    /**
     * A getter, so each access asks app.db again rather than keeping a reference to the first
     * database.
     */
    val dao: Downloads get() = app.db.downloads()
    private var service: ServiceController<DownloadService>? = null
    /**
     * Start ids handed to startCommand; the first delivered start gets 1.
     */
    private var starts = 0

    init {
        Device.install(app)
        // Blocks until the app's background recovery is done, so jobs a test stores later are not
        // touched by it.
        runBlocking { app.recovered.await() }
    }

    /** Stores or requeues the job and starts the worker, as SubmitDownload does. */
    fun submit(job: DownloadJob): StartOutcome = runBlocking { app.downloads.startOrReuse(dao, job) }.also { app.startWorker() }

    /** Android's part: each service start the app asked for reaches the one service instance. */
    fun deliverStarts() {
        while (true) {
            // nextStartedService removes the intent from Robolectric's queue; the loop ends when
            // the queue is empty.
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            // The service is built and created only on the first intent; later intents reuse the
            // controller, so onCreate runs once, as for a service that is already running.
            val controller = service ?: Robolectric.buildService(DownloadService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++starts)
        }
    }

    /** Waits, running the main thread, until the job reaches one of the states. */
    fun await(id: String, vararg states: String, seconds: Int = 90): DownloadJob {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // Starts requested since the last pass are delivered before the main looper runs.
            deliverStarts()
            // Robolectric's paused main looper runs posted tasks only when told, so the app's
            // main-thread work advances here.
            shadowOf(Looper.getMainLooper()).idle()
            val job = runBlocking { dao.get(id) }
            if (job != null && job.state in states) return job
            // On timeout, fails with the job's last state, error and details; a missing job shows
            // them as null.
            check(System.currentTimeMillis() < end) { "Job $id is ${job?.state}: ${job?.error}\n${job?.details}" }
            // Polls every 50 ms, while the download work runs on other threads.
            Thread.sleep(50)
        }
    }
}

/** Waits until some node on the screen shows the text. */
fun ComposeTestRule.shows(text: String) = waitUntil(15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
