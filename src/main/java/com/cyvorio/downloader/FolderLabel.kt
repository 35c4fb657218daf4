/*
 * Resolves a label for the currently selected save destination.
 */
package com.cyvorio.downloader

import androidx.compose.runtime.MutableState

internal suspend fun folderLabel(
    activity: MainActivity,
    destination: MutableState<String>
): String = saveFolderLabel(activity, destination.value)
