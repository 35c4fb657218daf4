/*
 * Downloads a direct media URL into a directory, either as four async byte ranges (when a HEAD
 * probe reports a length of at least 2 MiB, byte-range support and a strong validator) or as one
 * plain stream. A direct.json file records url, size, validator and range count, and only while it
 * still matches are finished .bin ranges (checked against stored asset records) and partial .part
 * files reused. Each range streams into a .part file under retries, is renamed to .bin and
 * recorded through dao.asset. The ranges are then joined into output.mp4. All ranges report
 * progress through one mutex-guarded size array.
 */
package com.cyvorio.downloader

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class DirectTransfer(private val http: MediaHttp, private val dao: Downloads, private val update: (String,Int,Int) -> Unit) {
    /**
     * A RangeIgnored from the ranged attempt reruns everything with single set, which forces one
     * range and no Range headers.
     */
    suspend fun download(job: DownloadJob, dir: File): File = try { transfer(job, dir, false) } catch (_: RangeIgnored) { transfer(job, dir, true) }

    private suspend fun transfer(job: DownloadJob, dir: File, single: Boolean): File = coroutineScope {
        // Weak ETags give way to Last-Modified because If-Range needs a strong validator. Any
        // probe failure other than cancellation leaves head null, which means one unranged stream
        // of unknown size.
        val head = try { http.response(job.url, method = "HEAD").use { if (!it.isSuccessful) null else Triple(it.header("Content-Length")?.toLongOrNull() ?: -1L, it.header("ETag")?.takeUnless { v -> v.startsWith("W/") } ?: it.header("Last-Modified").orEmpty(), it.header("Accept-Ranges").orEmpty().equals("bytes", true)) } } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
        val size = head?.first ?: -1L; val validator = head?.second ?: ""
        val ranged = !single && size > 0 && head != null && head.third && validator.isNotEmpty()
        // Splitting starts at 2 MiB, so smaller files always use a single range.
        val count = if (ranged && size >= 2L * 1024 * 1024) 4 else 1
        val meta = File(dir, "direct.json"); val text = JSONObject().put("url", job.url).put("size", size).put("validator", validator).put("count", count).toString()
        // A changed resource, or any unranged run, wipes range files and stored assets, so
        // unranged downloads always start from zero.
        if (!meta.exists() || meta.readText() != text || !ranged) { dir.listFiles()?.filter { it.name.startsWith("range_") }?.forEach(File::delete); dao.clearAssets(job.id); atomicText(meta, text) }
        val assets = dao.assets(job.id).associateBy { it.ordinal }
        // base counts bytes already on disk, so the reported speed covers only bytes fetched in
        // this run.
        val sizes = LongArray(count); val mutex = Mutex(); val started = System.nanoTime(); var base = 0L; var last = 0L
        (0 until count).forEach { i -> val temp = File(dir, "range_$i.part"); val bin = File(dir, "range_$i.bin"); sizes[i] = if (bin.exists()) bin.length() else if (ranged) temp.length() else 0L; base += sizes[i] }
        // Reports at most every 200 ms, except when all bytes have arrived.
        suspend fun progress(i: Int, value: Long) = mutex.withLock { sizes[i] = value; val total = sizes.sum(); val now = System.nanoTime(); if (now - last < 200_000_000L && total != size) return@withLock; last = now; val speed = ((total - base).coerceAtLeast(0) / maxOf(((System.nanoTime() - started) / 1e9), 1.0)).toLong(); val pct = if (size > 0) (total * 100.0 / size).toInt().coerceIn(0, 100) else 0; dao.progress(job.id, pct, if (size > 0) 100 else 0, total, speed); update("downloading", pct, if (size > 0) 100 else 0) }
        val parts = (0 until count).map { i -> async {
            // Integer division yields contiguous spans: size 10 gives 0-1, 2-4, 5-6 and 7-9.
            val start = if (ranged) size * i / count else 0L; val end = if (ranged) (size * (i + 1) / count) - 1 else -1L; val expected = if (ranged) end - start + 1 else size
            val bin = File(dir, "range_$i.bin")
            val saved = assets[i]
            // A .bin is reused only when its length and digest match the saved asset and, if
            // known, the expected span length.
            if (saved != null && saved.size == bin.length() && saved.sha256 == digest(bin) && (expected < 0 || saved.size == expected)) { progress(i, saved.size); return@async bin }
            bin.delete()
            val temp = File(dir, "range_$i.part")
            retryRange {
                // A retry resumes from the .part length. An oversized part restarts from zero, and
                // a part that is already complete skips the request.
                val offset = if (ranged && temp.length() <= expected) temp.length() else 0L; if (offset == 0L) temp.delete(); if (expected > 0 && offset >= expected) return@retryRange
                val headers = if (ranged) mapOf("Range" to "bytes=${start + offset}-$end", "If-Range" to validator) else emptyMap()
                // A ranged answer must be 206 with a Content-Range that echoes the exact span and
                // total. A 200 means Range was ignored or If-Range failed, and RangeIgnored
                // bypasses retries. The file is appended when resuming and synced even if reading
                // throws.
                http.response(job.url, headers).use { response -> if (!response.isSuccessful) error("HTTP ${response.code}"); if (ranged) { if (response.code == 200) throw RangeIgnored(); val parsed = Regex("""bytes (\d+)-(\d+)/(\d+)""").matchEntire(response.header("Content-Range").orEmpty()); require(response.code == 206 && parsed != null && parsed.groupValues[1].toLong() == start + offset && parsed.groupValues[2].toLong() == end && parsed.groupValues[3].toLong() == size) { "The server changed or rejected the byte range. Get a fresh link and start a new download." } } else require(response.code == 200) { "Unexpected partial response." }; val body = response.body ?: error("Empty media response."); require(!body.contentType().toString().contains("text/html")) { "The server returned HTML instead of video." }; var received = offset; body.byteStream().use { input -> FileOutputStream(temp, offset > 0L).use { output -> val buffer = ByteArray(64 * 1024); try { while (true) { ensureActive(); val count = input.read(buffer); if (count < 0) break; received += count; require(expected < 0 || received <= expected) { "The direct video exceeded its expected size." }; output.write(buffer, 0, count); progress(i, received) } } finally { output.fd.sync() } } }
                    require(received > 0 && (expected < 0 || received == expected)) { "The direct video download is incomplete." } }
            }
            // The asset record lets a later run skip this range without refetching it.
            if (!temp.renameTo(bin)) error("Couldn't save a downloaded range."); dao.asset(Asset(job.id, i, job.url, bin.length(), digest(bin))); bin
        } }.awaitAll()
        // awaitAll keeps index order, so the parts concatenate in byte order.
        val output = File(dir, "output.mp4"); output.outputStream().use { stream -> parts.forEach { ensureActive(); it.inputStream().use { input -> input.copyTo(stream) } } }
        require(size < 0 || output.length() == size) { "The final direct video is incomplete." }
        output
    }
    /**
     * Three attempts with 1 s then 2 s waits. Cancellation and RangeIgnored propagate immediately.
     */
    internal suspend fun retryRange(block: suspend () -> Unit) { var attempt = 0; while (true) try { block(); return } catch (e: CancellationException) { throw e } catch (e: RangeIgnored) { throw e } catch (e: Exception) { if (attempt++ >= 2) throw e; delay(1000L shl (attempt - 1)) } }
    private class RangeIgnored : Exception()
}
