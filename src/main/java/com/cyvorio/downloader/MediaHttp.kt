/*
 * Turns a JSON object of header names and values into default request headers and runs each
 * request as a suspendable OkHttp call whose body is tracked until closed. `response` follows
 * redirects itself so it can drop credentials once a hop leaves the first origin and refuse
 * HTTPS-to-HTTP hops. `text` reads a capped UTF-8 body and `file` streams media to disk through
 * `copy`, which checks the byte count against Content-Length. Both wrap their work in `retry`.
 * `close` cancels tracked and queued calls, so reads still running in `text` or `copy` are
 * stopped.
 */
package com.cyvorio.downloader

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import org.json.JSONObject

/**
 * One cancellable OkHttp client for text and media downloads that strips
 * credentials when a redirect leaves the original origin.
 */
class MediaHttp(headersJson: String, http1Only: Boolean = false) {
    /**
     * A JSON key with a non-string value makes `getString` throw here. The `set` call below
     * replaces any Accept-Encoding the JSON supplied.
     */
    private val headers: Headers = JSONObject(headersJson).let { json ->
        Headers.Builder().apply {
            for (name in json.keys()) add(name, json.getString(name))
            // Avoid transparent gzip decompression so the copied byte count
            // matches the response's Content-Length.
            set("Accept-Encoding", "identity")
        }.build()
    }

    /**
     * Automatic redirects are off so that `response` sees each hop and can decide which headers to
     * send.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .followRedirects(false)
        .followSslRedirects(false)
        .apply { if (http1Only) protocols(listOf(Protocol.HTTP_1_1)) }
        .build()
    /**
     * A call stays in this set from enqueue until its body stream is closed or the call fails.
     * That lets `close` reach downloads whose body is still being read.
     */
    private val activeCalls = ConcurrentHashMap.newKeySet<Call>()

    private suspend fun execute(request: Request): Response = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        activeCalls.add(call)
        // Cancelling the coroutine cancels the OkHttp call. The continuation is then inactive, so
        // neither callback resumes it.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activeCalls.remove(call)
                if (continuation.isActive) continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                var trackedResponse = response
                // The source is wrapped so that closing the body, not the arrival of headers, is
                // what removes the call from `activeCalls`. The `finally` block removes it even if
                // closing throws.
                response.body?.let { body ->
                    val stream = object : ForwardingSource(body.source()) {
                        override fun close() { try { super.close() } finally { activeCalls.remove(call) } }
                    }.buffer()
                    trackedResponse = response.newBuilder().body(object : ResponseBody() {
                        override fun contentType() = body.contentType()
                        override fun contentLength() = body.contentLength()
                        override fun source(): BufferedSource = stream
                    }).build()
                }
                // A response without a body is never closed through the wrapper, so the call is
                // untracked now.
                if (response.body == null) activeCalls.remove(call)
                // If cancellation races with delivery, the resume handler closes the response. If
                // the coroutine is already gone, the response is closed at once to release the
                // connection.
                if (continuation.isActive) continuation.resume(trackedResponse) { _, value, _ -> value.close() }
                else trackedResponse.close()
            }
        })
    }

    suspend fun response(url: String, additions: Map<String, String> = emptyMap(), method: String = "GET"): Response {
        // Credentials are removed before the `additions` are applied, so headers the caller passes
        // explicitly are still sent to other origins.
        fun create(target: HttpUrl, sameOrigin: Boolean) = Request.Builder().url(target).headers(headers).method(method, null).also {
            if (!sameOrigin) { it.removeHeader("Authorization"); it.removeHeader("Cookie"); it.removeHeader("Proxy-Authorization") }
        }.apply { additions.forEach { (name, value) -> header(name, value) } }.build()
        // `sameOrigin` never goes back to true, even if a later hop returns to the first origin.
        var target = url.toHttpUrl(); var sameOrigin = true; var redirects = 0
        while (true) {
            check(redirects < 11) { "Too many redirects" }
            val response = execute(create(target, sameOrigin))
            if (response.code !in listOf(301, 302, 303, 307, 308)) return response
            val next = response.header("Location")?.let(target::resolve)
            response.close()
            // The check `redirects++ < 10` passes for counts 0 through 9, so ten redirects are
            // followed and an eleventh fails here. A missing Location, or one that cannot be
            // resolved, also fails.
            require(next != null && redirects++ < 10) { "Invalid redirect or more than 10 redirects" }
            if (target.scheme == "https" && next.scheme == "http") throw IllegalArgumentException("Redirects from HTTPS to HTTP are not allowed")
            // The origin is compared by scheme, host and port together.
            if (next.host != target.host || next.port != target.port || next.scheme != target.scheme) sameOrigin = false
            target = next
        }
    }
    /** One attempt, without following redirects or retrying. */
    suspend fun responseOnce(url: String, method: String = "GET"): Response = execute(Request.Builder().url(url).headers(headers).method(method, null).build())

    /**
     * Returns the URL of the last hop's request together with the body. The body is decoded as
     * UTF-8 whatever charset the server declares.
     */
    suspend fun text(url: String): Pair<HttpUrl, String> = retry {
        response(url).use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            val body = response.body ?: error("Empty response")
            // An unknown length (-1) passes this check, and the read loop below enforces the limit
            // instead.
            if (body.contentLength() > 4L * 1024 * 1024) throw IllegalArgumentException("Playlist or HTML response is too large")
            val bytes = body.byteStream().use { input ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(8 * 1024)
                // The loop stops once more than 4,194,304 bytes are buffered. A body of 4,194,305
                // bytes or more is then rejected on the size check after the loop.
                while (output.size() <= 4 * 1024 * 1024) {
                    coroutineContext.ensureActive()
                    val count = input.read(chunk)
                    if (count < 0) break
                    output.write(chunk, 0, count)
                }
                output.toByteArray()
            }
            if (bytes.size > 4 * 1024 * 1024) throw IllegalArgumentException("Playlist or HTML response is too large")
            response.request.url to String(bytes, Charsets.UTF_8)
        }
    }

    suspend fun file(url: String, target: File) = retry {
        response(url).use { response ->
            if (!response.isSuccessful || response.code == 206) error("HTTP ${response.code}")
            val body = response.body ?: error("Empty response")
            // With no content type, the text checked here is "null", so the body is accepted.
            if (body.contentType().toString().contains("text/html")) error("The server returned HTML instead of media")
            copy(body, target)
        }
    }

    /**
     * `progress` receives the running byte count for this body only, even when appending.
     */
    suspend fun copy(body: ResponseBody, target: File, append: Boolean = false, progress: suspend (Long) -> Unit = {}) {
        val expected = body.contentLength(); var total = 0L
        body.byteStream().use { input ->
            target.outputStreamFor(append).use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    coroutineContext.ensureActive()
                    val count = input.read(buffer); if (count < 0) break
                    output.write(buffer, 0, count); total += count.toLong(); progress(total)
                }
                // Syncing pushes the written bytes to storage before the length check can report
                // success.
                output.fd.sync()
            }
        }
        // A known length must match exactly. An unknown length (-1) skips only that comparison,
        // but an empty body still fails.
        if (total <= 0 || expected >= 0 && total != expected) throw IllegalArgumentException("Truncated media: $total/$expected bytes")
    }

    /** Cancels every tracked call and everything still queued in the dispatcher. */
    fun close() {
        activeCalls.forEach { it.cancel() }
        client.dispatcher.cancelAll()
    }
}
