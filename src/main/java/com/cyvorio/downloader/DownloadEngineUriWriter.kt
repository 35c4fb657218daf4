/*
 * Writes the output file's current byte length into the directory, then the uri into the pending
 * file, both through atomicText.
 */
package com.cyvorio.downloader

import java.io.File

internal fun writePendingState(uri: String, dir: File, output: File, pending: File) {
    atomicText(File(dir, PENDING_SIZE), output.length().toString())
    atomicText(pending, uri)
}
