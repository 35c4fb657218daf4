/*
 * Copies a finished download into shared storage, either as a new pending MediaStore video or as a
 * document inside a user-chosen folder tree. export creates the entry, reports its URI through the
 * checkpoint callback, streams the file, checks the size, and clears the pending flag only for
 * MediaStore entries. Any failure deletes the entry. isPublished and discardUnpublished read that
 * same pending flag, so a MediaStore entry counts as finished only after export's final update.
 */
package com.cyvorio.downloader

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class Exporter(private val context: Context) {

    /**
     * True only if the URI opens and its length equals expectedSize. Non-MediaStore URIs stop
     * there, while MediaStore ones also need a readable pending value of 0. Any exception gives
     * false.
     */
    fun isPublished(uri: String, expectedSize: Long): Boolean = runCatching {
        val parsed = Uri.parse(uri)
        val size = context.contentResolver.openAssetFileDescriptor(parsed, "r")
            ?.use { it.length }
            ?: return@runCatching false
        if (size != expectedSize) return@runCatching false
        if (parsed.authority != MediaStore.AUTHORITY) return@runCatching true
        val pending = context.contentResolver
            .query(parsed, arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)
            ?.use { row -> if (row.moveToFirst()) row.getInt(0) else null }
            ?: return@runCatching false
        pending == 0
    }.getOrDefault(false)

    suspend fun export(
        file: File,
        job: DownloadJob,
        checkpoint: suspend (String) -> Unit
    ): String {
        val resolver = context.contentResolver
        // A blank destination selects MediaStore. Otherwise it is a tree URI, and the video
        // becomes a child of the tree's root document.
        val destination = if (job.destination.isBlank()) {
            resolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, job.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/CyvoRio")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            ) ?: error("Couldn't create a MediaStore video")
        } else {
            val tree = Uri.parse(job.destination)
            val parent = DocumentsContract.buildDocumentUriUsingTree(
                tree,
                DocumentsContract.getTreeDocumentId(tree)
            )
            DocumentsContract.createDocument(resolver, parent, "video/mp4", job.name)
                ?: error("Couldn't create a video in the selected folder")
        }

        try {
            // Runs before any bytes are written, so the caller already holds the URI if copying is
            // interrupted. An exception thrown here also reaches the delete below.
            checkpoint(destination.toString())
            resolver.openOutputStream(destination, "w")?.use { output ->
                FileInputStream(file).use { input ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        // Checked once per 128 KiB chunk, so a cancellation stops the copy within
                        // one buffer and the catch removes the partial entry.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                }
            } ?: error("Couldn't write the video file")
            val outputSize = resolver.openAssetFileDescriptor(destination, "r")?.use { it.length }
            // An unknown or negative length skips the check; only a known, differing length fails.
            if (outputSize != null && outputSize >= 0 && outputSize != file.length()) {
                error("The saved video is incomplete")
            }
            if (job.destination.isBlank()) {
                val updated = resolver.update(
                    destination,
                    ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                    null,
                    null
                )
                if (updated != 1) error("Couldn't publish the MediaStore video")
            }
            return destination.toString()
        } catch (e: Exception) {
            // Remove the partially written entry before propagating the failure
            runCatching { resolver.delete(destination, null, null) }
            throw e
        }
    }

    fun discard(uri: String) {
        if (uri.isBlank()) return
        runCatching { context.contentResolver.delete(Uri.parse(uri), null, null) }
    }

    /**
     * Deletes only MediaStore entries whose pending flag is still 1. Published entries, tree
     * documents and unreadable rows are kept, and errors are swallowed.
     */
    fun discardUnpublished(uri: String) {
        val parsed = Uri.parse(uri)
        if (parsed.authority != MediaStore.AUTHORITY) return
        runCatching {
            val pending = context.contentResolver
                .query(parsed, arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)
                ?.use { row -> if (row.moveToFirst()) row.getInt(0) else null }
            if (pending == 1) context.contentResolver.delete(parsed, null, null)
        }
    }
}
