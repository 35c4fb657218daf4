/*
 * Turns a stored save destination, a document-tree URI string, into a short folder label. A blank
 * destination means the default folder. Tree ids from external storage are split into volume and
 * path. Other providers are asked for the folder's display name. Any exception or empty answer
 * falls back to "Selected folder".
 */
package com.cyvorio.downloader

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

fun saveFolderLabel(context: Context, destination: String): String {
    val fallback = "Selected folder"
    if (destination.isBlank()) return "Movies/CyvoRio"
    return runCatching {
        val tree = Uri.parse(destination)
        val documentId = DocumentsContract.getTreeDocumentId(tree)
        if (tree.authority == "com.android.externalstorage.documents" && documentId.contains(':')) {
            val volume = documentId.substringBefore(':')
            val path = documentId.substringAfter(':').trim('/')
            // "primary:Download/Videos" gives "Download/Videos", "primary:" gives "Internal
            // storage", and "SD01:Music" gives "SD01/Music".
            if (volume == "primary") return@runCatching path.ifBlank { "Internal storage" }
            return@runCatching listOf(volume, path).filter { it.isNotBlank() }.joinToString("/")
        }
        val folderUri = DocumentsContract.buildDocumentUriUsingTree(tree, documentId)
        context.contentResolver.query(folderUri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) return@runCatching cursor.getString(0)?.ifBlank { null } ?: fallback }
        fallback
    }.getOrDefault(fallback)
}
