package com.cyvorio.downloader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

object ComposableSingletonsSupportUi {
  /**
   * The description matches the text of helpTitle, so spoken and shown names agree; change both
   * together.
   */
  val helpIcon: @Composable
  () -> Unit = { Icon(painterResource(R.drawable.ic_help),
        "Help & Support", Modifier.size(22.dp), tint = MutedText) }

  val closeLabel: @Composable
  RowScope.() -> Unit = { Text("Close") }

  val helpTitle: @Composable
  () -> Unit = { Text("Help & Support") }
}
