/*
 * Rewrites the error and details text of saved jobs using the phrase table in the
 * legacy-error-translations.json asset, saving only jobs whose text actually changed.
 */
package com.cyvorio.downloader

import android.content.Context

import org.json.JSONObject

suspend fun translateLegacyMessages(context: Context, dao: Downloads) {
    val translations = context.assets.open("legacy-error-translations.json").use {
        JSONObject(it.bufferedReader().readText())
    }
    // Longest keys first so that longer phrases are replaced before their substrings.
    val replacements = translations.keys().asSequence()
        .map { it to translations.getString(it) }
        .sortedByDescending { it.first.length }
        .toList()
    // Replacements apply in sequence, so text produced by one replacement can be rewritten by a
    // later one.
    fun translate(value: String): String =
        replacements.fold(value) { text, (source, target) -> text.replace(source, target) }

    dao.savedMessages().forEach { job ->
        val error = translate(job.error)
        val details = translate(job.details)
        // Skipping unchanged jobs avoids a database write for every saved row.
        if (error != job.error || details != job.details) {
            dao.translateMessages(job.id, error, details)
        }
    }
}
