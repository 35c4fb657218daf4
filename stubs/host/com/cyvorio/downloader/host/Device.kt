// Wires the device's stand-ins into a Robolectric app: the MediaStore and document-tree
// providers, and the FFmpeg runtime that the APK would carry (nativeLibraryDir with libffmpeg.so
// running Debian's ffmpeg, libffmpeg.zip.so, libc++_shared.so) on an ABI of x86_64 or arm64-v8a.
package com.cyvorio.downloader.host

import android.app.Application
import android.os.Build
import android.provider.MediaStore
import android.system.OsConstants
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowOs
import org.robolectric.util.ReflectionHelpers

object Device {
    const val DOCUMENTS = "com.android.externalstorage.documents"

    fun install(app: Application) {
        Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create(MediaStore.AUTHORITY)
        Robolectric.buildContentProvider(DocumentTreeStandIn::class.java).create(DOCUMENTS)
        // A device with 4 KiB memory pages, which the FFmpeg and yt-dlp runtimes support.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096)
        val abi = if (System.getProperty("os.arch") == "aarch64") "arm64-v8a" else "x86_64"
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf(abi))
        val native = File(app.filesDir.parentFile, "lib/$abi").apply { mkdirs() }
        File(native, "libffmpeg.so").apply {
            // Debian's ffmpeg links against the system's libraries, not the APK's support files.
            writeText("#!/bin/sh\n# Stand-in for the APK's FFmpeg executable.\nunset LD_LIBRARY_PATH\nexec ffmpeg \"$@\"\n")
            setExecutable(true)
        }
        File(native, "libc++_shared.so").writeText("Stand-in for the APK's C++ runtime.\n")
        ZipOutputStream(File(native, "libffmpeg.zip.so").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("usr/lib/"))
            zip.closeEntry()
        }
        app.applicationInfo.nativeLibraryDir = native.absolutePath
    }
}
