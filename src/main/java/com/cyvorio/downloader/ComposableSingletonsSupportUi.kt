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
   * The description matches the text of lambda-3, so spoken and shown names agree; change both
   * together.
   */
  val `lambda-1`: @Composable
  () -> Unit = { Icon(painterResource(R.drawable.ic_help),
        "Help & Support", Modifier.size(22.dp), tint = MutedText) }

  val `lambda-2`: @Composable
  RowScope.() -> Unit = { Text("Close") }

  val `lambda-3`: @Composable
  () -> Unit = { Text("Help & Support") }
}
