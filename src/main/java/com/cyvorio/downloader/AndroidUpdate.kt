/*
 * Immutable record describing one offered app update, including download URL, SHA-256 digest, size
 * and minimum SDK.
 */
package com.cyvorio.downloader

data class AndroidUpdate(
    val version: String,
    val versionCode: Long,
    val message: String,
    val notes: String,
    val required: Boolean,
    val url: String,
    val sha256: String,
    val size: Long,
    val minSdk: Int,
)
