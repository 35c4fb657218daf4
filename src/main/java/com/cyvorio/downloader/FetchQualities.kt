package com.cyvorio.downloader

internal suspend fun fetchQualities(
    websites: List<Website>,
    candidate: () -> String,
    request: HlsDownloadRequest,
): List<Quality> {
    // Only the first website is used; an empty list throws.
    val site = websites.first()
    val urlValue = candidate()
    val headers = request.headers
    return WebsiteExtractor().options(site, urlValue, headers)
}
