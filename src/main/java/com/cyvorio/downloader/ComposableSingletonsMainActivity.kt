/*
 * Gathers fixed composable content. RowScope lambdas suit slots whose content is laid out in a
 * row, such as material3 Button content, while the ones without a receiver suit plain slots like
 * titles. Each value is built once when the object initializes, so passing it creates no new
 * lambda on recomposition.
 */
package com.cyvorio.downloader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

object ComposableSingletonsMainActivity {
  val downloadVideoLabel: @Composable
  RowScope.() -> Unit = { Text("Download Video") }

  /**
   * Same text as cancelJobLabel but a separate value, so editing one label leaves the other
   * unchanged.
   */
  val cancelQualityLabel: @Composable
  RowScope.() -> Unit = { Text("Cancel") }

  val selectQualityTitle: @Composable
  () -> Unit = { Text("Select quality") }

  val closeLabel: @Composable
  RowScope.() -> Unit = { Text("Close") }

  val downloadedVideosHeading: @Composable
  () -> Unit = { Text("Downloaded videos") }

  /**
   * The ic_paste drawable and the MutedText tint come from elsewhere in the package. The 18 dp
   * size and the description are fixed here, so every caller shows the same icon.
   */
  val pasteIcon: @Composable
  () -> Unit = { Icon(painterResource(R.drawable.ic_paste),
        "Paste URL", Modifier.size(18.dp), tint = MutedText) }

  val changeFolderLabel: @Composable
  () -> Unit = { Text("Change folder") }

  val useDefaultFolderLabel: @Composable
  () -> Unit = { Text("Use default folder") }

  val browseLabel: @Composable
  RowScope.() -> Unit = { Text("Browse") }

  /**
   * The description is what accessibility services read, since this icon shows no visible text.
   */
  val deleteIcon: @Composable
  () -> Unit = { Icon(painterResource(R.drawable.ic_delete),
        "Delete history item", Modifier.size(20.dp), tint = MutedText) }

  val pauseLabel: @Composable
  RowScope.() -> Unit = { Text("Pause") }

  val cancelJobLabel: @Composable
  RowScope.() -> Unit = { Text("Cancel") }

  val resumeLabel: @Composable
  RowScope.() -> Unit = { Text("Resume / Retry") }

  val discardLabel: @Composable
  RowScope.() -> Unit = { Text("Cancel and clear temporary files") }

  val openVideoLabel: @Composable
  RowScope.() -> Unit = { Text("Open video") }
}
