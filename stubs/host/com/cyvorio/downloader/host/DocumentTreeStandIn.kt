// Stand-in for the device's external-storage documents provider, for a folder the user picked in
// the system folder picker: create, open, delete and display name, on real files under the
// stand-in shared storage ("primary:Download/Picked" is Download/Picked there).
package com.cyvorio.downloader.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

class DocumentTreeStandIn : ContentProvider() {
    override fun onCreate() = true

    private fun file(documentId: String) = File(sharedStorage(context!!), documentId.substringAfter(':'))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Only document creation is served: other DocumentsContract calls, such as renaming or
        // deleting a document, fail here with IllegalArgumentException, while the real provider
        // handles them.
        require(method == "android:createDocument") { "Unsupported call $method" }
        @Suppress("DEPRECATION")
        val parent = extras!!.getParcelable<Uri>("uri")!!
        val parentId = DocumentsContract.getDocumentId(parent)
        val created = freeName(file(parentId), extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
        return Bundle().apply {
            putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, "$parentId/${created.name}"))
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (file(DocumentsContract.getDocumentId(uri)).delete()) 1 else 0

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = file(DocumentsContract.getDocumentId(uri))
        val columns = projection ?: arrayOf(Document.COLUMN_DISPLAY_NAME)
        return MatrixCursor(columns).apply {
            addRow(columns.map { if (it == Document.COLUMN_DISPLAY_NAME) file.name else if (it == Document.COLUMN_SIZE) file.length() else null })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    /**
     * Every document reports video/mp4 here, whatever the file, where the real provider gives each
     * document its own type.
     */
    override fun getType(uri: Uri) = "video/mp4"
}
