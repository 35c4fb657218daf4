/*
 * Detects HTTP 403 failures in error text and shows help that offers to open or install the app
 * named by WARP_PACKAGE. When the app cannot be launched, both buttons end in openWarpStore. That
 * function tries the market URI, then the web listing, and shows a toast if neither opens.
 */
package com.cyvorio.downloader

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext

private const val WARP_PACKAGE = "com.cloudflare.onedotonedotonedotone"
private const val WARP_STORE = "https://play.google.com/store/apps/details?id=$WARP_PACKAGE"

/**
 * Matching ignores case and accepts forms such as HTTP 403, HTTP Error: 403, HTTP status code =
 * 403 and 403 - Forbidden. Word boundaries keep 4030 from matching. Summary and details are
 * joined, so the code may appear in either.
 */
fun hasHttp403Error(summary: String, details: String) = Regex(
    """(?i)\bHTTP(?:\s+Error|\s+status(?:\s+code)?)?\s*[:=]?\s*403\b|\b403\s*(?::|-)\s*Forbidden\b""",
).containsMatchIn("$summary\n$details")

// Tries the Play Store app first, then the web store page.
private fun openWarpStore(context: Context) {
    // NEW_TASK lets startActivity run when the context is not an Activity.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$WARP_PACKAGE")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(WARP_STORE)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.onFailure { Toast.makeText(context, "No app is available to open Google Play.", Toast.LENGTH_LONG).show() } }
}

@Composable
fun Http403Help() {
    val app = LocalContext.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Access was denied (HTTP 403). You may need to enable 1.1.1.1 in WARP mode, then retry. The website may also reject the request for other reasons.", style = MaterialTheme.typography.bodySmall)
        // A missing launch intent (app not installed) or a thrown exception counts as false, so
        // the store is opened instead.
        CompactDownloadAction(onClick = { if (runCatching { app.packageManager.getLaunchIntentForPackage(WARP_PACKAGE)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let(app::startActivity) != null }.getOrDefault(false).not()) openWarpStore(app) }, content = ComposableSingletonsHttp403Help.openWarpLabel)
        CompactDownloadAction(onClick = { openWarpStore(app) }, content = ComposableSingletonsHttp403Help.getWarpLabel)
    }
}
