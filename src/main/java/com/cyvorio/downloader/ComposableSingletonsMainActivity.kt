package com.cyvorio.downloader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * RowScope values fit button content slots; plain ones fit slots with no receiver, such as titles,
 * labels or icons.
 */
object ComposableSingletonsMainActivity {
  val `lambda-1`: @Composable
  RowScope.() -> Unit = { Text("Download Video") }

  /**
   * Same text as lambda-12 but a separate value, so editing one label leaves the other unchanged.
   */
  val `lambda-2`: @Composable
  RowScope.() -> Unit = { Text("Cancel") }

  val `lambda-3`: @Composable
  () -> Unit = { Text("Select quality") }

  val `lambda-4`: @Composable
  RowScope.() -> Unit = { Text("Close") }

  val `lambda-5`: @Composable
  () -> Unit = { Text("Downloaded videos") }

  /**
   * Screen readers announce the description; the icon is fixed at 18.dp whatever slot it is placed
   * in.
   */
  val `lambda-6`: @Composable
  () -> Unit = { Icon(painterResource(R.drawable.ic_paste),
        "Paste URL", Modifier.size(18.dp), tint = MutedText) }

  val `lambda-7`: @Composable
  () -> Unit = { Text("Change folder") }

  val `lambda-8`: @Composable
  () -> Unit = { Text("Use default folder") }

  val `lambda-9`: @Composable
  RowScope.() -> Unit = { Text("Browse") }

  val `lambda-10`: @Composable
  () -> Unit = { Icon(painterResource(R.drawable.ic_delete),
        "Delete history item", Modifier.size(20.dp), tint = MutedText) }

  val `lambda-11`: @Composable
  RowScope.() -> Unit = { Text("Pause") }

  val `lambda-12`: @Composable
  RowScope.() -> Unit = { Text("Cancel") }

  val `lambda-13`: @Composable
  RowScope.() -> Unit = { Text("Resume / Retry") }

  val `lambda-14`: @Composable
  RowScope.() -> Unit = { Text("Cancel and clear temporary files") }

  val `lambda-15`: @Composable
  RowScope.() -> Unit = { Text("Open video") }
}
