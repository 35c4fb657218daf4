/*
 * Defines the app's dark palette and a Material 3 theme built from it. The named colors feed both
 * the outlined text field colors and the color scheme, while some scheme roles use inline values.
 * CyvoRioTheme also sets three rounded corner sizes, a compact type scale and PrimaryText as the
 * default content color. Roles left out of downloadFieldColors fall back to the current
 * MaterialTheme, so it belongs inside CyvoRioTheme.
 */
package com.cyvorio.downloader

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * BrandPurple marks focus: the primary role, the focused field border, the caret and the focused
 * trailing icon.
 */
val BrandPurple = Color(0xFF9288FF)
/**
 * Used for placeholders, unfocused trailing icons and onSurfaceVariant.
 */
val MutedText = Color(0xFF939EB5)
/**
 * Used for unfocused and disabled field borders, and for outlineVariant in the scheme.
 */
val SoftBorder = Color(0xFF2B3548)
val DarkBackground = Color(0xFF0B101C)
val DarkPanel = Color(0xFF151C29)
/**
 * Fills field containers in every state, so a disabled field keeps the same fill as an enabled
 * one.
 */
val DarkInput = Color(0xFF101724)
/**
 * Main text color: field text, onSurface, onBackground and the default content color.
 */
val PrimaryText = Color(0xFFF3F4FA)

// Dark fill, purple caret and purple focused border for outlined text fields.
@Composable
fun downloadFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = DarkInput,
    unfocusedContainerColor = DarkInput,
    disabledContainerColor = DarkInput,
    focusedBorderColor = BrandPurple,
    unfocusedBorderColor = SoftBorder,
    disabledBorderColor = SoftBorder,
    focusedTextColor = PrimaryText,
    unfocusedTextColor = PrimaryText,
    disabledTextColor = PrimaryText,
    cursorColor = BrandPurple,
    focusedTrailingIconColor = BrandPurple,
    unfocusedTrailingIconColor = MutedText,
    disabledTrailingIconColor = MutedText,
    focusedPlaceholderColor = MutedText,
    unfocusedPlaceholderColor = MutedText,
)

/**
 * Always applies darkColorScheme, so the system light or dark setting is never consulted.
 */
@Composable
fun CyvoRioTheme(content: @Composable () -> Unit) {
    // Shapes and Typography roles not set here keep their Material 3 defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = BrandPurple,
            onPrimary = Color.White,
            secondary = Color(0xFFB6ACFA),
            onSecondary = DarkBackground,
            surface = DarkPanel,
            onSurface = PrimaryText,
            surfaceVariant = Color(0xFF1D2636),
            onSurfaceVariant = MutedText,
            background = DarkBackground,
            onBackground = PrimaryText,
            error = Color(0xFFFFB4AB),
            onError = Color(0xFF690005),
            outline = Color(0xFF526079),
            outlineVariant = SoftBorder,
            primaryContainer = Color(0xFF30295D),
            onPrimaryContainer = Color(0xFFE7E1FF),
        ),
        shapes = Shapes(
            small = RoundedCornerShape(10.dp),
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(22.dp),
        ),
        typography = Typography(
            headlineSmall = TextStyle(
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 25.sp,
            ),
            titleLarge = TextStyle(
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            ),
            titleMedium = TextStyle(
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
            ),
            bodyMedium = TextStyle(
                fontSize = 13.sp,
                lineHeight = 19.sp,
            ),
            bodySmall = TextStyle(
                fontSize = 11.sp,
                lineHeight = 16.sp,
            ),
            labelLarge = TextStyle(
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        ),
    ) {
        // Text and icons outside a Surface, which sets its own content color, default to
        // PrimaryText.
        CompositionLocalProvider(LocalContentColor provides PrimaryText) {
            content()
        }
    }
}
