/*
 * Builds request headers as a JSON string, retries suspending work with exponential backoff, and
 * hashes files with SHA-256. headerJson starts from fixed browser-like defaults, takes Origin from
 * the referer when none is given, then merges the user's header lines. It rejects any header the
 * downloader sets itself. retry lets cancellation and UnsupportedHls escape at once, so only other
 * failures are retried.
 */
package com.cyvorio.downloader

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

const val DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36"

fun headerJson(referer: String, origin: String, extra: String) = buildMap {
    put("User-Agent", DESKTOP_UA)
    put("Accept", "*/*")
    put("Accept-Language", "en-US,en;q=0.9")
    if (referer.isNotBlank()) put("Referer", referer.trim())
    val cleanOrigin = origin.trim().ifEmpty { if (referer.isNotBlank()) referer.trim().toHttpUrl().let { "${it.scheme}://${it.host}${if (it.port != HttpUrl.defaultPort(it.scheme)) ":${it.port}" else ""}" } else "" }
    if (cleanOrigin.isNotEmpty()) put("Origin", cleanOrigin)
    val reserved = setOf("referer", "host", "content-length", "range", "if-range", "accept-encoding", "connection")
    extra.lineSequence().filter(String::isNotBlank).forEach {
        require(':' in it) { "Headers must use the format Name: value" }
        val name = it.substringBefore(':').trim()
        val value = it.substringAfter(':').trim()
        require(name.lowercase(Locale.ROOT) !in reserved) { "The downloader manages the $name header" }
        // Names match without regard to case, so a user line such as user-agent replaces the
        // default, and a repeated name keeps its last value.
        keys.firstOrNull { existing -> existing.equals(name, true) }?.let { existing -> remove(existing) }
        put(name, value)
    }
    // Validates header names and values; the built headers are not used.
    Headers.Builder().apply { forEach { (name, value) -> add(name, value) } }.build()
}.let(::JSONObject).toString()

fun File.outputStreamFor(append: Boolean) = FileOutputStream(this, append)

suspend fun <T> retry(block: suspend () -> T): T {
    var lastError: Exception? = null
    repeat(3) { attempt -> try {
        return block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: UnsupportedHls) {
        throw e
    } catch (e: Exception) {
        lastError = e
        // There are at most three attempts: it waits 1000 ms after the first failure and 2000 ms
        // after the second, and not at all after the third.
        if (attempt < 2) delay(1000L shl attempt)
    } }
    throw lastError!!
}

/**
 * Reads 64 KiB at a time and returns 64 lowercase hex characters.
 */
fun digest(file: File) = MessageDigest.getInstance("SHA-256").also { digest -> FileInputStream(file).use { input -> ByteArray(1 shl 16).let { while (true) { val read = input.read(it); if (read < 0) break; digest.update(it, 0, read) } } } }.digest().joinToString("") { "%02x".format(it) }
