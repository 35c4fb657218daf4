package com.cyvorio.downloader

import java.io.File

/** Write the recovery text to the pending file atomically. */
internal fun writePending(pending: File, index: String) {
    // Goes through atomicText, so a crash can't leave half-written recovery text.
    atomicText(pending, index)
}
