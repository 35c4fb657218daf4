/*
 * Shows a dialog for an available app update and drives its download and install from Compose
 * state. One check runs when the prompt first composes, and the dialog appears only once that
 * check returns an update the user has not dismissed. The download button launches a coroutine
 * that writes progress into shared holders. It then either starts the installer or keeps the file
 * and opens the unknown-sources setting, whose result callback starts the installer later. The
 * running job, the last error and the waiting file decide which buttons show.
 */
package com.cyvorio.downloader

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Checks once for an update and offers it: download with progress, validation, then the
 * installer, or the unknown-sources setting first. A required update can't be dismissed.
 */
@Composable
internal fun AppUpdatePrompt(activity: MainActivity) {
    // Only dismissed is saveable, so after the activity is recreated the dismissal survives but
    // the check runs again and the other state starts empty.
    val updater = remember { AppUpdater(activity) }
    val scope = rememberCoroutineScope()
    var update by remember { mutableStateOf<AndroidUpdate?>(null) }
    var dismissed by rememberSaveable { mutableStateOf(false) }
    // Kept as State holders rather than delegates, so the download callback can write them from
    // the coroutine and the indicator lambda reads progress when it draws.
    val progress = remember { mutableStateOf(0f) }
    val status = remember { mutableStateOf("") }
    // Non-null while a download runs; it hides Later, ignores outside taps and swaps the buttons
    // for Cancel.
    var download by remember { mutableStateOf<Job?>(null) }
    var failure by remember { mutableStateOf<Exception?>(null) }
    var showDetails by remember { mutableStateOf(false) }
    // The downloaded APK held while the user visits the unknown-sources setting, cleared once the
    // installer starts.
    var waiting by remember { mutableStateOf<File?>(null) }
    // The installer starts once the user is back from the unknown-sources setting with it allowed.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code is ignored; only canInstall decides, so a still-refused permission
        // leaves the file waiting.
        waiting?.takeIf { updater.canInstall() }?.let { activity.startActivity(updater.installIntent(it)); waiting = null }
    }
    // A failed check stays quiet.
    LaunchedEffect(Unit) { update = runCatching { updater.check() }.getOrNull() }
    // The early return draws nothing while the check is pending, when it finds no update or fails,
    // and after dismissal.
    val offered = update?.takeUnless { dismissed } ?: return

    // Serves both the first download and Retry; clearing failure first moves the dialog back to
    // the progress state.
    fun start() {
        failure = null; showDetails = false
        // A fresh holder for each attempt, passed with the progress and status holders to
        // reportDownloadProgress on every callback.
        val last = Ref.LongRef()
        download = scope.launch {
            try {
                val file = updater.download(offered) { bytes, total -> reportDownloadProgress(last, progress, status, bytes, total) }
                if (updater.canInstall()) activity.startActivity(updater.installIntent(file))
                else { waiting = file; permission.launch(updater.permissionIntent()) }
            } catch (cancelled: CancellationException) {
                // Rethrown because CancellationException is an Exception: without this, Cancel
                // would show up as a failure.
                throw cancelled
            } catch (error: Exception) {
                // Any other error, such as a checksum mismatch, keeps the dialog open with its
                // message, Details and Retry.
                failure = error
            } finally {
                // Runs after success, failure and cancel alike, so the buttons always leave the
                // downloading state.
                download = null; status.value = ""
            }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!offered.required && download == null) dismissed = true },
        title = { Text("Update available: v${offered.version}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (offered.message.isNotBlank()) Text(offered.message)
                if (offered.notes.isNotBlank()) Text(offered.notes, style = MaterialTheme.typography.bodySmall)
                if (download != null) {
                    LinearProgressIndicator({ progress.value }, Modifier.fillMaxWidth())
                    Text(status.value, style = MaterialTheme.typography.bodySmall)
                }
                failure?.let { error ->
                    Text(error.message.orEmpty(), color = MaterialTheme.colorScheme.error)
                    if (showDetails) Text(error.stackTraceToString(), style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Row {
                // A running download takes precedence: a retry has already cleared failure, so
                // only Cancel shows.
                when {
                    download != null -> TextButton(onClick = { download?.cancel() }, content = ComposableSingletonsAppUpdateUi.cancelDownloadLabel)
                    failure != null -> {
                        TextButton(onClick = { showDetails = !showDetails }, content = ComposableSingletonsAppUpdateUi.detailsLabel)
                        TextButton(onClick = ::start, content = ComposableSingletonsAppUpdateUi.retryLabel)
                    }
                    else -> TextButton(onClick = ::start) { Text("Download update") }
                }
            }
        },
        dismissButton = {
            if (!offered.required && download == null) TextButton(onClick = { dismissed = true }) { Text("Later") }
        },
    )
}
