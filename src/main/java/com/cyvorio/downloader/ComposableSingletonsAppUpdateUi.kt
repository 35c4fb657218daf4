package com.cyvorio.downloader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value captures no state, so one shared instance serves every composition and is never
 * rebuilt on recomposition.
 */
object ComposableSingletonsAppUpdateUi {
  val `lambda-1`: @Composable
  RowScope.() -> Unit = { Text("Details") }

  val `lambda-2`: @Composable
  RowScope.() -> Unit = { Text("Retry") }

  val `lambda-3`: @Composable
  RowScope.() -> Unit = { Text("Cancel download") }
}
