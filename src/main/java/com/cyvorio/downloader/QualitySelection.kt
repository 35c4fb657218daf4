package com.cyvorio.downloader

internal data class QualitySelection(
    val options: List<Quality>,
    val request: HlsDownloadRequest,
)
