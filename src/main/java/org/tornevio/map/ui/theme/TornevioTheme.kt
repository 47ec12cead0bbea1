/*
 * Supplies the app's Material 3 theme: a warm light palette and a dark palette that share the same
 * primary, secondary and tertiary accents, plus fixed corner shapes and default typography.
 * TornevioTheme picks one scheme from the system night mode unless the caller passes darkTheme,
 * then wraps content in MaterialTheme so composables below read colors and shapes from it.
 */
package org.tornevio.map.ui.theme

import android.content.res.Configuration
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

/**
 * Despite its name, this is the primary color in both schemes, always paired with white text.
 */
private val lightPrimary = Color(0xFFA36E39)
/**
 * Also used as the outline color in the light scheme, while the dark scheme outlines with
 * tertiary.
 */
private val secondary = Color(0xFF6D8A52)
private val tertiary = Color(0xFF71ABA9)

private val lightBackground = Color(0xFFF7E9CA)
private val lightOnBackground = Color(0xFF2A1C0E)
private val lightSurfaceVariant = Color(0xFFD9B890)

private val lightSurface = Color(0xFFEFE4C7)
private val white = Color.White

// Light Mode
val LightColorScheme: ColorScheme = lightColorScheme(
    primary = lightPrimary,
    onPrimary = white,

    secondary = secondary,
    onSecondary = white,

    tertiary = tertiary,
    background = lightBackground,
    onBackground = lightOnBackground,
    surface = lightSurface,
    onSurface = lightOnBackground,
    surfaceVariant = lightSurfaceVariant,
    outline = secondary,
)

// Dark Mode
private val background = Color(0xFF1C1B1F)
/**
 * Same value as lightSurface, so dark-mode text takes the light page tone.
 */
private val onBackground = Color(0xFFEFE4C7)
private val surface = Color(0xFF2E2C30)
private val onSurface = Color(0xFFEFE4C7)
private val surfaceVariant = Color(0xFF444244)

// Unlisted roles use the Material dark defaults; the surface tint follows the primary color.
val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = lightPrimary,
    onPrimary = white,

    secondary = secondary,
    onSecondary = white,

    tertiary = tertiary,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onSurface,
    surfaceVariant = surfaceVariant,
    outline = tertiary,
)

/**
 * The mask keeps only the night bits of uiMode, so an undefined or "no" night mode falls back to
 * the light scheme.
 */
@Composable
fun TornevioTheme(
    darkTheme: Boolean = LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES,
    content: @Composable () -> Unit
) {
    // Only small, medium and large corners are set; the other shape sizes and all text styles keep
    // Material defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        shapes =
            Shapes(
                small = RoundedCornerShape(6.dp),
                medium = RoundedCornerShape(10.dp),
                large = RoundedCornerShape(16.dp)
            ),
        typography = Typography(),
        content = content
    )
}
