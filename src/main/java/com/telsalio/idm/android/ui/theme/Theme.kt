package com.telsalio.idm.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Brand = Color(0xFF1565C0)
private val BrandLight = Color(0xFF90CAF9)

private val LightColors = lightColorScheme(primary = Brand, secondary = Color(0xFF00897B))
private val DarkColors = darkColorScheme(primary = BrandLight, secondary = Color(0xFF80CBC4))

/** The app's Material 3 theme, following the system's light or dark mode. */
@Composable
fun FameIdmTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
