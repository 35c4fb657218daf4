/*
 * Gets options for a source through YtDlpModule when the site's extractor is "ytdlp", otherwise
 * through WebsiteExtractor.
 */
package com.cyvorio.downloader

import android.content.Context

internal suspend fun loadWebsiteResult(
    site: Website,
    activity: Context,
    source: String
): WebsiteOptions =
    if (site.extractor == "ytdlp") YtDlpModule(activity).metadata(source, site.id)
    else WebsiteExtractor().fetch(site, source, websiteHeaders(site))
