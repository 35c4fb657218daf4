/*
 * Holds fixed button labels as RowScope composable lambdas. Each is created once with the object,
 * so callers share one instance across recompositions.
 */
package com.cyvorio.downloader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAppUpdateUi {
  val detailsLabel: @Composable
  RowScope.() -> Unit = { Text("Details") }

  val retryLabel: @Composable
  RowScope.() -> Unit = { Text("Retry") }

  val cancelDownloadLabel: @Composable
  RowScope.() -> Unit = { Text("Cancel download") }
}
