package com.cyvorio.downloader

private data class QualitySelection(
    val options: List<Quality>,
    val request: HlsDownloadRequest,
)
