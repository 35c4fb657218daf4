/*
 * Holds the download form's inputs and status as Compose mutable states, and saves and restores
 * them through a map-based Saver. The saver stores twelve of the sixteen fields under string keys.
 * Error, details, busy and options are not saved, so after a restore they return to their initial
 * values.
 */
package com.cyvorio.downloader

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.mapSaver

/**
 * defaultSite only seeds site. Restore builds an instance with the default value and then
 * overwrites site from the saved map.
 */
class DownloadFormState(defaultSite: String = "direct") {
    val url = mutableStateOf("")
    val name = mutableStateOf("video.mp4")
    val destination = mutableStateOf("")
    val site = mutableStateOf(defaultSite)
    val refererId = mutableStateOf("none")
    val refererOverride = mutableStateOf("")
    val resolution = mutableStateOf(720)
    val selectedUrl = mutableStateOf("")
    val selectedLabel = mutableStateOf("")
    val suppliedMedia = mutableStateOf(false)
    val requestId = mutableStateOf("")
    val requestTitle = mutableStateOf("")
    val error = mutableStateOf("")
    val details = mutableStateOf("")
    val busy = mutableStateOf(false)
    /**
     * Starts empty and is not saved, so a restored form has no quality options.
     */
    val options = mutableStateOf<List<Quality>>(emptyList())

    companion object {
        // Save and restore must use the same keys. Several keys differ from the field names:
        // referer, override, selected, label and supplied.
        val Saver: Saver<DownloadFormState, Any> = mapSaver<DownloadFormState>(
            save = {
                mapOf(
                    "url" to it.url.value,
                    "name" to it.name.value,
                    "destination" to it.destination.value,
                    "site" to it.site.value,
                    "referer" to it.refererId.value,
                    "override" to it.refererOverride.value,
                    "resolution" to it.resolution.value,
                    "selected" to it.selectedUrl.value,
                    "label" to it.selectedLabel.value,
                    "supplied" to it.suppliedMedia.value,
                    "requestId" to it.requestId.value,
                    "requestTitle" to it.requestTitle.value
                )
            },
            restore = {
                DownloadFormState().apply {
                    // These are hard casts. A missing or wrongly typed entry throws here, unlike
                    // the two request fields below.
                    url.value = it["url"] as String
                    name.value = it["name"] as String
                    destination.value = it["destination"] as String
                    site.value = it["site"] as String
                    refererId.value = it["referer"] as String
                    refererOverride.value = it["override"] as String
                    // Resolution is saved as an Int, so it needs an Int cast rather than a String
                    // one.
                    resolution.value = it["resolution"] as Int
                    selectedUrl.value = it["selected"] as String
                    selectedLabel.value = it["label"] as String
                    suppliedMedia.value = it["supplied"] as Boolean
                    // Request fields may be missing from the saved map; fall back to empty.
                    requestId.value = it["requestId"] as? String ?: ""
                    requestTitle.value = it["requestTitle"] as? String ?: ""
                }
            }
        )
    }
}
