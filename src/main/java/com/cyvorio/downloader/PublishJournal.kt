package com.cyvorio.downloader

import java.io.File
import org.json.JSONObject

/**
 * Record a finished stream in the journal under its index (`index` → `{uri, sha256}`)
 * and delete the recovery files.
 */
internal fun publishJournal(
    journal: JSONObject,
    index: Int,
    uri: String,
    sha256: String,
    journalFile: File,
    pending: File,
    pendingIndex: File,
    pendingHash: File,
): Boolean {
    journal.put(
        index.toString(),
        JSONObject()
            .put("uri", uri)
            .put("sha256", sha256),
    )
    // The journal is saved before the recovery files are deleted, so a crash in between leaves
    // recovery files rather than losing the record.
    atomicText(journalFile, journal.toString())
    pending.delete()
    pendingIndex.delete()
    // The result reflects only whether the hash file was deleted.
    return pendingHash.delete()
}
