package com.cyvorio.downloader

import android.content.Context
import org.json.JSONObject

fun incomingRefererId(incoming: Incoming, options: List<RefererOption>): String {
    fun match(value: String?) = options.firstOrNull { it.id.equals(value?.trim(), true) }
    val byId = match(incoming.refererId)
    val byValue = incoming.referer?.let { referer ->
        options.firstOrNull {
            it.value.equals(referer.trim(), true)
        }
    }
    val site = if (incoming.site == "xhamster_http") "xhamster" else incoming.site
    // Explicit id wins, then the site, then a matching referer value, then "none", then the first entry.
    return (byId ?: match(site) ?: byValue ?: match("none") ?: options.first()).id
}

fun loadReferers(context: Context): List<RefererOption> {
    val text = context.assets.open("referers.json").bufferedReader().use { it.readText() }
    val root = JSONObject(text)
    val list = root.getJSONArray("referers")
    return List(list.length()) { i ->
        val item = list.getJSONObject(i)
        RefererOption(
            item.getString("id"),
            item.getString("label"),
            item.getString("value"),
            item.optBoolean("default", false),
        )
    }.also {
        require(it.isNotEmpty()) { "Referer config is empty" }
    }
}
