package com.cyvorio.downloader

import java.io.File
import java.io.FileOutputStream

// Checks the box type at bytes 4..8 of the file header.
internal fun isMp4(file: File): Boolean {
    file.inputStream().use { input ->
        val head = ByteArray(12)
        val read = input.read(head)
        // Fewer than 8 bytes read, including an empty file where read returns -1, gives false.
        return read >= 8 && String(head, 4, 4, Charsets.US_ASCII) in setOf("ftyp", "moov", "mdat", "free")
    }
}

// Writes to a temporary file, syncs it and renames it over the target.
fun atomicText(file: File, value: String) {
    File(file.parentFile, "${file.name}.tmp").also { tmp ->
        FileOutputStream(tmp).use { output ->
            output.write(value.toByteArray())
            // Flushes bytes to disk before the rename swaps the file in.
            output.fd.sync()
        }
        // A failed rename throws and leaves the .tmp file behind.
        if (!tmp.renameTo(file)) error("Couldn't save download state")
    }
}
