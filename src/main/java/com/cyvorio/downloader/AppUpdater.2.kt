package com.cyvorio.downloader

import android.annotation.SuppressLint
import android.content.pm.PackageInfo
import java.security.MessageDigest
import org.json.JSONObject

internal const val ANDROID_UPDATE_URL =
    "https://files.updates.example/android_version_auto_update.json"

private const val MAX_APK_BYTES = 512L * 1024 * 1024

/**
 * Both sets must be non-empty and equal; two empty sets throw instead of counting as a match.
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
    val signers = when {
        info != null && !info.apkContentsSigners.isNullOrEmpty() -> info.apkContentsSigners
        else -> signatures ?: emptyArray()
    }
    // Each signer becomes the lowercase hex SHA-256 of its certificate bytes, so the set
    // comparison ignores order and duplicates.
    return signers.map { signature ->
        MessageDigest.getInstance("SHA-256")
            .digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }.toSet()
}

/**
 * Accepts true, 1, or the strings "true" and "1" in any case; null and everything else mean not
 * required.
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
    // Valid codes run from 1 to 2,100,000,000 inclusive.
    if (versionCode !in 1..<2_100_000_001L) {
        throw IllegalArgumentException("Invalid update version code.")
    }
    // An update that is not newer returns null before the remaining fields are validated.
    if (versionCode <= currentCode) return null
    if (root.getString("package_name") != "com.cyvorio.downloader") {
        throw IllegalArgumentException("The update is for a different app.")
    }
    val platforms = root.getJSONObject("platforms")
    // ABIs are tried in the given order, and the universal build is used only when no ABI-specific
    // entry exists.
    val platform = (abis.map { "android-$it" } + "android-universal")
        .firstNotNullOfOrNull { key -> platforms.optJSONObject(key) }
        ?: throw IllegalStateException("No update is available for this device architecture.")
    val url = platform.getString("url")
    val uri = java.net.URI(url)
    if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null || uri.fragment != null) {
        throw IllegalArgumentException("The update URL must use HTTPS.")
    }
    val sha256 = platform.getString("sha256").lowercase()
    if (!Regex("[0-9a-f]{64}").matches(sha256)) {
        throw IllegalArgumentException("Invalid APK checksum.")
    }
    val size = platform.getLong("size")
    if (size !in 1..MAX_APK_BYTES) {
        throw IllegalArgumentException("Invalid APK size.")
    }
    // A manifest without min_sdk is treated as requiring API 29.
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
