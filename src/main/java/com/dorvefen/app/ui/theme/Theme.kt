/*
 * Wraps content in a Material 3 theme whose colour scheme is chosen by a dark-mode flag, and
 * publishes that flag through LocalDorvefenDarkTheme so descendants can branch on it.
 * DorvefenTheme defaults the flag to the system setting, picks one of two prebuilt schemes
 * assembled from Color.kt constants, and nests MaterialTheme inside the CompositionLocalProvider.
 * safeParseColor turns hex strings into Compose colours, returning a fallback for blank or
 * unparseable input.
 */
package com.dorvefen.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Reads outside DorvefenTheme get false, whatever the system setting is. Because this is static,
 * changing the value recomposes the whole subtree.
 */
val LocalDorvefenDarkTheme = staticCompositionLocalOf { false }

/**
 * Both schemes are built once, when the file is first loaded; any role not passed here keeps the
 * default from darkColorScheme or lightColorScheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = DorvefenRed,
    onPrimary = Color.White,
    primaryContainer = DorvefenRedDark,
    onPrimaryContainer = Color.White,
    secondary = WhatsAppGreen,
    onSecondary = Color.White,
    background = DorvefenBackgroundDark,
    onBackground = Color(0xFFF3F4F6),
    surface = DorvefenSurfaceDark,
    onSurface = Color(0xFFF3F4F6),
    surfaceVariant = Color(0xFF282C34),
    onSurfaceVariant = Color(0xFFB5BDC9),
    error = Color(0xFFEF5350),
    errorContainer = Color(0xFF5C1919),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF3E4552),
    outlineVariant = Color(0xFF2A303B)
)

private val LightColorScheme = lightColorScheme(
    primary = DorvefenRed,
    onPrimary = Color.White,
    primaryContainer = DorvefenRedLight,
    onPrimaryContainer = DorvefenRedDark,
    secondary = WhatsAppGreen,
    onSecondary = Color.White,
    background = DorvefenBackgroundLight,
    onBackground = Color(0xFF1C1B1F),
    surface = DorvefenSurfaceLight,
    onSurface = Color(0xFF1C1B1F),
    surfaceVariant = Color(0xFFEDEFF3),
    onSurfaceVariant = Color(0xFF4A5160),
    error = Color(0xFFD32F2F),
    errorContainer = Color(0xFFFFEBEE),
    onErrorContainer = Color(0xFFB71C1C),
    outline = Color(0xFFCACFD8),
    outlineVariant = Color(0xFFE3E6EC)
)

/** Safe colour parse – never throws */
fun safeParseColor(hex: String, fallback: Color = Color(0xFF075E54)): Color = try {
    // Trimming lets padded input such as " #FF0000 " parse. A blank string returns fallback
    // without calling parseColor, and a malformed value such as "#12" makes parseColor throw,
    // which the catch also turns into fallback.
    val clean = hex.trim()
    if (clean.isEmpty()) fallback else Color(android.graphics.Color.parseColor(clean))
} catch (_: Exception) { fallback }

@Composable
fun DorvefenTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // The flag is provided from the same darkTheme value used to pick colorScheme, so content
    // always sees a matching pair; passing darkTheme = true on a light system gives true from
    // LocalDorvefenDarkTheme along with the dark scheme.
    CompositionLocalProvider(LocalDorvefenDarkTheme provides darkTheme) {
        MaterialTheme(
            colorScheme = colorScheme,
            content = content
        )
    }
}
