/*
 * Checks a remote JSON manifest for a newer build of this app, downloads the matching APK into the
 * cache, verifies it and builds the install intent. check() reads the manifest under a size cap
 * and hands it to parseAndroidUpdate, which picks the device's platform entry and validates the
 * URL, checksum, size and SDK. download() either reuses a cached file or streams to a partial
 * file, and both paths go through validate(), which compares length, checksum, package, version
 * and signer digests against the installed app. installIntent() requires install permission, so
 * callers check canInstall() and send permissionIntent() first.
 */
package com.cyvorio.downloader

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class AppUpdater(private val context: Context) {
    /**
     * The 20-minute call timeout bounds a whole APK download. Because followSslRedirects is off, a
     * redirect that switches scheme is returned as a 3xx response and then rejected as
     * unsuccessful.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.MINUTES).followSslRedirects(false).build()
    private val directory = File(context.cacheDir, "updates").apply { mkdirs() }
    /**
     * Both flags are requested so that signerDigests can use signingInfo where present and fall
     * back to the legacy signatures array.
     */
    @Suppress("DEPRECATION")
    private val signingFlags =
        PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES

    private fun getInstalled(): PackageInfo = context.packageManager.getPackageInfo(
        context.packageName,
        signingFlags,
    )

    suspend fun check(): AndroidUpdate? = withContext(Dispatchers.IO) {
        val call = client.newCall(
            Request.Builder().url(ANDROID_UPDATE_URL)
                .header("Cache-Control", "no-cache").build(),
        )
        // This per-call timeout replaces the client's 20-minute limit for the small manifest
        // request.
        call.timeout().timeout(20, TimeUnit.SECONDS)
        // Lets coroutine cancellation interrupt the blocking execute() call.
        runInterruptible {
            call.execute().use { response ->
                if (response.code == 404 || response.code == 204) return@use null
                if (!response.isSuccessful)
                    error("Update check failed (HTTP ${response.code}).")
                val body = response.body ?: error("Empty update response.")
                val bytes = body.byteStream().use { input ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(4096)
                    // Reads at most one byte past the limit so that an oversized manifest is
                    // detectable. Example: once the buffer holds 262144 bytes, only 1 more byte is
                    // requested; if it arrives, the size becomes 262145 and the require below
                    // fails.
                    while (buffer.size() <= MANIFEST_LIMIT_BYTES) {
                        val read = input.read(
                            chunk,
                            0,
                            min(chunk.size, MANIFEST_LIMIT_BYTES + 1 - buffer.size()),
                        )
                        if (read < 0) break
                        buffer.write(chunk, 0, read)
                    }
                    buffer.toByteArray()
                }
                require(bytes.size <= MANIFEST_LIMIT_BYTES) {
                    "The update manifest is too large."
                }
                // Passes the installed version code so that the parser returns null when the
                // manifest is not newer.
                parseAndroidUpdate(
                    bytes.toString(Charsets.UTF_8), getInstalled().longVersionCode,
                    Build.SUPPORTED_ABIS.toList(), Build.VERSION.SDK_INT
                )
            }
        }
    }

    suspend fun download(
        update: AndroidUpdate,
        progress: suspend (Long, Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // Naming the file by version code and checksum keeps a changed manifest from reusing an
        // older file.
        val cached = File(directory, "${update.versionCode}-${update.sha256}.apk")
        // A cached file is validated again because the app may have been updated since. Any
        // failure other than cancellation deletes the file and falls through to a fresh download.
        if (cached.isFile) {
            try {
                validate(cached, update)
                progress(update.size, update.size)
                return@withContext cached
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                cached.delete()
            }
        }
        // Clears older versions and any leftover partial file, keeping only the current cache
        // name.
        directory.listFiles()
            ?.filter { it != cached }
            ?.forEach { it.delete() }
        val partial = File(directory, "download.part.apk")
        val call = client.newCall(
            Request.Builder().url(update.url).header("Accept-Encoding", "identity").build(),
        )
        // Cancels the blocking HTTP call once this coroutine is cancelled.
        val cancellation = launch {
            try {
                awaitCancellation()
            } catch (error: Throwable) {
                call.cancel()
                throw error
            }
        }
        try {
            call.execute().use { response ->
                if (!response.isSuccessful)
                    error("APK download failed (HTTP ${response.code}).")
                // Checks the final URL after any redirects.
                check(response.request.url.isHttps) {
                    "The APK download redirected to an insecure URL."
                }
                val body = response.body ?: error("Empty APK response.")
                // A content length of -1 means unknown and is allowed; otherwise it must equal the
                // manifest size exactly.
                require(body.contentLength() < 0 || body.contentLength() == update.size) {
                    "The APK size does not match the manifest."
                }
                var bytesRead = 0L
                body.byteStream().use { input ->
                    partial.outputStream().use { output ->
                        val chunk = ByteArray(64 * 1024)
                        while (true) {
                            // Checks for cancellation between chunks. Cancelling the call also
                            // makes a blocked read throw.
                            coroutineContext.ensureActive()
                            val size = input.read(chunk)
                            if (size < 0) break
                            bytesRead += size
                            // The size is checked before writing, so the partial file never grows
                            // beyond update.size bytes.
                            require(bytesRead <= update.size) {
                                "The APK exceeds the expected size."
                            }
                            output.write(chunk, 0, size)
                            progress(bytesRead, update.size)
                        }
                    }
                }
                require(bytesRead == update.size) { "The APK download is incomplete." }
            }
            // The file is renamed to the cache name only after it passes validation.
            validate(partial, update)
            if (!partial.renameTo(cached)) error("Couldn't save the downloaded update.")
        } catch (error: Throwable) {
            partial.delete()
            throw error
        } finally {
            // Stops the watcher coroutine. Without this, withContext would wait on its
            // still-suspended child and never return.
            cancellation.cancel()
        }
        cached
    }

    suspend fun validate(file: File, update: AndroidUpdate) = withContext(Dispatchers.IO) {
        // The length and checksum checks run first, before the more expensive archive parsing and
        // signer comparison.
        require(file.length() == update.size && digest(file) == update.sha256) {
            "APK checksum verification failed. Download the update again."
        }
        val archive = context.packageManager
            .getPackageArchiveInfo(file.absolutePath, signingFlags)
            ?: error("The downloaded file is not a valid APK.")
        require(
            archive.packageName == context.packageName &&
                    archive.longVersionCode == update.versionCode &&
                    archive.versionName == update.version
        ) { "The APK package or version does not match the update manifest." }
        // Rejects an APK whose version is equal to or older than the installed one, which also
        // covers a cached file after the update has been installed.
        require(archive.longVersionCode > getInstalled().longVersionCode) {
            "This update is already installed."
        }

        val installedSigners = getInstalled().signerDigests()
        val incomingSigners = archive.signerDigests()
        Log.i(
            "CyvoRioUpdater",
            "Certificate check: Android ${Build.VERSION.SDK_INT}; installed=$installedSigners; incoming=$incomingSigners",
        )
        verifyUpdateSigners(installedSigners, incomingSigners)
    }

    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun permissionIntent() = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")
    )

    fun installIntent(file: File): Intent {
        check(canInstall()) { "Allow CyvoRio to install app updates first." }
        // FileProvider throws if the file lies outside the paths configured for this authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    companion object {
        /**
         * 256 KiB.
         */
        private const val MANIFEST_LIMIT_BYTES = 256 * 1024
    }
}

internal const val ANDROID_UPDATE_URL =
    "https://files.updates.example/android_version_auto_update.json"

/**
 * 512 MiB upper bound for the APK size declared in the manifest.
 */
private const val MAX_APK_BYTES = 512L * 1024 * 1024

/**
 * An empty set means certificates couldn't be read, and this is reported separately from a
 * mismatch. The sets must be equal, so an added, removed or rotated signer counts as a mismatch.
 */
fun verifyUpdateSigners(current: Set<String>, incoming: Set<String>) {
    if (current.isEmpty() || incoming.isEmpty()) {
        throw IllegalStateException("Couldn't read the APK signing certificate on this device. The update was not installed.")
    }
    if (current != incoming) throw UpdateSigningKeyMismatch()
}

@Suppress("DEPRECATION")
@SuppressLint("PackageManagerGetSignatures")
internal fun PackageInfo.signerDigests(): Set<String> {
    val info = signingInfo
    // Prefers the APK content signers from signingInfo and falls back to the legacy signatures
    // array. Each certificate becomes a lowercase hex SHA-256 string, so two signers give a
    // two-element set.
    val signers = when {
        info != null && !info.apkContentsSigners.isNullOrEmpty() -> info.apkContentsSigners
        else -> signatures ?: emptyArray()
    }
    return signers.map { signature ->
        MessageDigest.getInstance("SHA-256")
            .digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }.toSet()
}

/**
 * Accepts true, 1, "1" and "true" in any case. Anything else, such as "yes" or null, counts as
 * false.
 */
private fun requiredValue(value: Any?): Boolean = value == true || value == 1 || value?.toString()?.lowercase() in listOf("true", "1")

fun parseAndroidUpdate(
    json: String,
    currentCode: Long,
    abis: List<String>,
    sdk: Int,
): AndroidUpdate? {
    val root = JSONObject(json)
    val versionCode = root.getLong("version_code")
    // Allowed range is 1 through 2,100,000,000 inclusive.
    if (versionCode !in 1..<2_100_000_001L) {
        throw IllegalArgumentException("Invalid update version code.")
    }
    // Returns early when the manifest is not newer, so malformed later fields in an old manifest
    // raise no error.
    if (versionCode <= currentCode) return null
    if (root.getString("package_name") != "com.cyvorio.downloader") {
        throw IllegalArgumentException("The update is for a different app.")
    }
    val platforms = root.getJSONObject("platforms")
    // Tries the device ABIs in order, then the universal build. Example: for [arm64-v8a,
    // armeabi-v7a] it tries android-arm64-v8a, then android-armeabi-v7a, then android-universal.
    val platform = (abis.map { "android-$it" } + "android-universal")
        .firstNotNullOfOrNull { key -> platforms.optJSONObject(key) }
        ?: throw IllegalStateException("No update is available for this device architecture.")
    val url = platform.getString("url")
    val uri = java.net.URI(url)
    // Also rejects a missing host, embedded credentials and fragments. The scheme match is
    // case-sensitive, so "HTTPS" fails.
    if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null || uri.fragment != null) {
        throw IllegalArgumentException("The update URL must use HTTPS.")
    }
    // Lowercasing lets uppercase hex pass the regex and keeps the value consistent with the cache
    // file name.
    val sha256 = platform.getString("sha256").lowercase()
    if (!Regex("[0-9a-f]{64}").matches(sha256)) {
        throw IllegalArgumentException("Invalid APK checksum.")
    }
    val size = platform.getLong("size")
    if (size !in 1..MAX_APK_BYTES) {
        throw IllegalArgumentException("Invalid APK size.")
    }
    // min_sdk defaults to 29 when absent.
    val minSdk = root.optInt("min_sdk", 29)
    if (minSdk > sdk) {
        throw IllegalArgumentException("This update requires Android API $minSdk or newer.")
    }
    val version = root.getString("version")
    if (version.isBlank()) throw IllegalArgumentException("Missing update version.")
    return AndroidUpdate(
        version = version,
        versionCode = versionCode,
        message = root.optString("message"),
        notes = root.optString("notes"),
        required = requiredValue(root.opt("required")) || requiredValue(platform.opt("required")),
        url = url,
        sha256 = sha256,
        size = size,
        minSdk = minSdk,
    )
}
