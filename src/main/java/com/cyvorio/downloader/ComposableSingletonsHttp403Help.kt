/*
 * Keeps two fixed RowScope label lambdas, built once with the object and shared by every caller.
 */
package com.cyvorio.downloader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsHttp403Help {
  val openWarpLabel: @Composable
  RowScope.() -> Unit = { Text("Open 1.1.1.1") }

  val getWarpLabel: @Composable
  RowScope.() -> Unit = { Text("Get 1.1.1.1 on Google Play") }
}
