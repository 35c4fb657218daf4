/*
 * Holds the rewritten local playlist, its asset URLs and its duration; assetName finds the
 * asset_<index> filename with its extension.
 */
package com.cyvorio.downloader

data class HlsMedia(val localPlaylist: String, val assets: List<String>, val duration: Double) {
    fun assetName(index: Int): String =
        Regex("""asset_$index\.(?:mp4|m4s|ts)""").find(localPlaylist)?.value ?: error("The manifest is missing an asset filename")
}
