/*
 * Lists qualities for the first website only, using candidate() and request headers.
 */
package com.cyvorio.downloader

internal suspend fun fetchQualities(
    websites: List<Website>,
    candidate: () -> String,
    request: HlsDownloadRequest,
): List<Quality> {
    val site = websites.first()
    return WebsiteExtractor().options(site, candidate(), request.headers)
}
