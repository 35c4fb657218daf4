/*
 * Immutable pairing of a title with its ordered list of Quality choices.
 */
package com.cyvorio.downloader

data class WebsiteOptions(
    val title: String,
    val options: List<Quality>,
)
