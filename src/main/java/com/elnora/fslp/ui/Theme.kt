/*
 * Supplies the app's Material 3 colours. FslpTheme picks a green light palette or a dark palette
 * from the system dark-mode setting and passes it to MaterialTheme around the given content.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Green = Color(0xFF0E8A68)
private val GreenDeep = Color(0xFF0A654D)
private val GreenDark = Color(0xFF0C7A5C)
private val Ink = Color(0xFF17221F)

private val LightScheme: ColorScheme = lightColorScheme(
    primary = Green,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFBFF0DD),
    onPrimaryContainer = GreenDeep,
    secondary = GreenDark,
    background = Color(0xFFF6FAF8),
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFE5F0EB),
    onSurfaceVariant = Color(0xFF4A5B55),
    outlineVariant = Color(0xFFD5E3DC),
)

/**
 * Only five roles are set here; every other role keeps the darkColorScheme defaults.
 */
private val DarkScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF63D6AE),
    onPrimary = Color(0xFF00382A),
    primaryContainer = GreenDeep,
    background = Color(0xFF101614),
    surface = Color(0xFF17201C),
)

@Composable
fun FslpTheme(content: @Composable () -> Unit) {
    // The dark-mode setting is read during composition, so a recomposition after the system
    // setting changes swaps the palette.
    val scheme = if (isSystemInDarkTheme()) DarkScheme else LightScheme
    MaterialTheme(colorScheme = scheme, content = content)
}
