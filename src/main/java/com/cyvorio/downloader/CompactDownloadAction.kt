/*
 * Wraps a text button in a slimmer layout for dense download rows, with the caller supplying the
 * click handler, the enabled state and the row content.
 */
package com.cyvorio.downloader

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The minimum 20dp height is smaller than Material's 48dp accessibility minimum. */
@Composable
fun CompactDownloadAction(
    enabled: Boolean = true,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // Lowering the minimum interactive size stops Material from enlarging the touch target, so the
    // modifier's 20dp minimum height can take effect.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 20.dp) {
        // Zero vertical padding keeps the content from pushing the button taller.
        TextButton(
            onClick = onClick,
            modifier = Modifier.defaultMinSize(minWidth = 1.dp, minHeight = 20.dp),
            enabled = enabled,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            content = content,
        )
    }
}
