// Stand-in for the device's MediaStore provider (authority "media"): insert, openFile, query of
// IS_PENDING, update and delete, on real files under the stand-in shared storage.
package com.cyvorio.downloader.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaStoreStandIn : ContentProvider() {
    class Item(val file: File, @Volatile var pending: Int)

    private val items = ConcurrentHashMap<Long, Item>()
    private val ids = AtomicLong()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val folder = File(sharedStorage(context!!), values?.getAsString(MediaColumns.RELATIVE_PATH) ?: "Movies")
        val file = freeName(folder, values?.getAsString(MediaColumns.DISPLAY_NAME) ?: "video.mp4")
        val id = ids.incrementAndGet()
        items[id] = Item(file, values?.getAsInteger(MediaColumns.IS_PENDING) ?: 0)
        return ContentUris.withAppendedId(uri, id)
    }

    fun item(uri: Uri): Item? = items[ContentUris.parseId(uri)]

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        // Selection, selection arguments and sort order are ignored; the row is found only by the
        // id at the end of the URI, unlike MediaStore, which applies the selection.
        val item = item(uri) ?: return null
        val columns = projection ?: arrayOf(MediaColumns.DISPLAY_NAME, MediaColumns.IS_PENDING, MediaColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map {
                when (it) {
                    MediaColumns.IS_PENDING -> item.pending
                    MediaColumns.DISPLAY_NAME -> item.file.name
                    MediaColumns.SIZE -> item.file.length()
                    else -> null
                }
            })
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val item = item(uri) ?: return 0
        // Only IS_PENDING is applied; other values such as DISPLAY_NAME or RELATIVE_PATH are
        // dropped, where the real MediaStore renames or moves the file.
        values?.getAsInteger(MediaColumns.IS_PENDING)?.let { item.pending = it }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        items.remove(ContentUris.parseId(uri))?.let { it.file.delete(); 1 } ?: 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(item(uri)?.file ?: throw FileNotFoundException(uri.toString()), ParcelFileDescriptor.parseMode(mode))

    /**
     * Every item reports video/mp4, whatever its file.
     */
    override fun getType(uri: Uri) = "video/mp4"
}

/** The device's shared storage: the gallery's Movies folder and the folders a user can pick. */
fun sharedStorage(context: android.content.Context) = File(context.filesDir.parentFile, "shared-storage")

/** A new empty file named like the device does: "a.mp4", then "a (1).mp4". */
internal fun freeName(folder: File, name: String): File {
    folder.mkdirs()
    var file = File(folder, name)
    var copy = 0
    while (!file.createNewFile()) file = File(folder, "${name.substringBeforeLast('.')} (${++copy}).${name.substringAfterLast('.')}")
    return file
}
