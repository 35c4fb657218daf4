/*
 * Shows a help icon that opens a dialog listing support contacts read from the bundled asset
 * support.json, with one button per contact that hands its URL to another app. Whether the dialog
 * is open survives activity recreation. The contact list, the app version and the error note are
 * only remembered, so they are rebuilt when the activity is recreated. Opening the dialog and each
 * contact click first clear the note. The note is set only when launching an app fails. It then
 * shows in the error colour above the version line.
 */
package com.cyvorio.downloader

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun HelpAndSupport() {
    val context = LocalContext.current
    // rememberSaveable keeps the dialog open across recreation such as rotation, while note uses
    // plain remember and starts empty again.
    var open by rememberSaveable { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }
    // The asset is read and parsed once, on first composition. It needs a top-level "links" array
    // whose objects each hold string label, display and url. A missing key makes getString throw
    // JSONException, and an empty array simply yields no buttons.
    val links = remember {
        val array = JSONObject(
            context.assets.open("support.json").bufferedReader().use { it.readText() },
        ).getJSONArray("links")
        (0 until array.length()).map {
            // run makes the current array element the receiver, so each getString reads from that
            // element.
            array.getJSONObject(it).run {
                SupportLink(getString("label"), getString("display"), getString("url"))
            }
        }
    }
    // versionName can be null, and orEmpty turns that into an empty string, so the footer then
    // reads just "v".
    val appVersion = remember {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }

    // The note is cleared before opening, so a failure message from an earlier session of the
    // dialog does not reappear.
    IconButton(onClick = { note = ""; open = true }, content = ComposableSingletonsSupportUi.helpIcon)
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = ComposableSingletonsSupportUi.helpTitle,
            text = {
                Column(
                    Modifier
                        .heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Having trouble downloading? Reach out and we'll help you out:")
                    links.forEach { link ->
                        OutlinedButton(
                            onClick = {
                                note = ""
                                try {
                                    val uri = Uri.parse(link.url)
                                    // A URL with the mailto scheme is sent with ACTION_SENDTO so
                                    // an email app handles it. Anything else, such as an https
                                    // link, goes out with ACTION_VIEW.
                                    val action =
                                        if (uri.scheme == "mailto") Intent.ACTION_SENDTO else Intent.ACTION_VIEW
                                    context.startActivity(Intent(action, uri))
                                } catch (_: ActivityNotFoundException) {
                                    // ActivityNotFoundException means no installed app accepts the
                                    // intent. For email links the message includes the display
                                    // text so the user can still reach out by hand.
                                    note = if (link.url.startsWith("mailto:")) {
                                        "No email app is available. Contact ${link.display}."
                                    } else {
                                        "No app is available to open this link."
                                    }
                                } catch (_: SecurityException) {
                                    // startActivity throws SecurityException when the app that
                                    // would handle the intent cannot be launched by this app.
                                    note = "Android couldn't open this link."
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                when {
                                    link.url.startsWith("mailto:") -> Icon(
                                        painterResource(R.drawable.ic_support_email),
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                        tint = BrandPurple,
                                    )
                                    Uri.parse(link.url).host == "t.me" -> Icon(
                                        painterResource(R.drawable.ic_support_telegram),
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                        tint = Color.Unspecified,
                                    )
                                    else -> Image(
                                        painterResource(R.drawable.cyvorio_logo),
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                    )
                                }
                                // weight(1f) gives the label and display text the width left over
                                // after the 24dp icon and the 12dp gap.
                                Column(Modifier.weight(1f)) {
                                    Text(link.label, style = MaterialTheme.typography.titleSmall)
                                    Text(link.display, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                    // A blank note adds no element, so the column's 12dp spacing does not open an
                    // empty gap.
                    if (note.isNotBlank()) Text(note, color = MaterialTheme.colorScheme.error)
                    // The installed version appears centred in the muted colour as the last item
                    // of the scrollable column.
                    Text(
                        "v$appVersion",
                        Modifier.fillMaxWidth(),
                        color = MutedText,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { open = false }, content = ComposableSingletonsSupportUi.closeLabel)
            },
        )
    }
}
