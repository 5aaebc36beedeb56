/*
 * Wraps content in MaterialTheme with a light scheme whose primary and primaryContainer colors
 * draw the screens' gradient headers; other roles keep the defaults.
 */
package com.pritera.shcccd.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val colors = lightColorScheme(
    primary = Color(0xFF6200EE),
    primaryContainer = Color(0xFF3700B3),
    secondary = Color(0xFF018786)
)

@Composable
fun SHCCCDTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
