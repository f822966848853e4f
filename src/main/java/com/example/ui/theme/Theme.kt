/*
 * Builds the app's Material 3 theme. It picks the light or dark color scheme, adds shared rounded
 * shapes and a typography built from the isBengali flag, and wraps the content in MaterialTheme.
 * After each composition it also sets the contrast of the system bar icons to match the theme.
 */
package com.example.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/**
 * Any roles not listed here keep the defaults of lightColorScheme.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = RoyalBlue,
    onPrimary = PureWhite,
    primaryContainer = SoftBlueContainer,
    onPrimaryContainer = RoyalBlueDark,
    secondary = SkyCyan,
    onSecondary = PureWhite,
    secondaryContainer = SoftBlueSurface,
    onSecondaryContainer = RoyalBlueDark,
    tertiary = IndigoAccent,
    onTertiary = PureWhite,
    tertiaryContainer = IndigoContainer,
    onTertiaryContainer = IndigoAccent,
    background = SlateBackground,
    onBackground = InkPrimary,
    surface = PureWhite,
    onSurface = InkPrimary,
    surfaceVariant = SlateSurfaceVariant,
    onSurfaceVariant = InkSecondary,
    error = RoseAccent,
    onError = PureWhite,
    errorContainer = RoseContainer,
    onErrorContainer = RoseAccent,
    outline = SlateOutline,
    outlineVariant = SlateOutlineVariant,
)

/**
 * No tertiaryContainer or errorContainer is given, so those keep darkColorScheme defaults, and
 * tertiary reuses the primary blue.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = DarkPrimaryBlue,
    onPrimary = DarkBackground,
    primaryContainer = DarkPrimaryContainer,
    onPrimaryContainer = SoftBlueContainer,
    secondary = SkyCyan,
    onSecondary = DarkBackground,
    secondaryContainer = DarkSurfaceVariant,
    onSecondaryContainer = DarkInkPrimary,
    tertiary = DarkPrimaryBlue,
    onTertiary = DarkBackground,
    background = DarkBackground,
    onBackground = DarkInkPrimary,
    surface = DarkSurface,
    onSurface = DarkInkPrimary,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkInkSecondary,
    error = RoseAccent,
    onError = PureWhite,
    outline = DarkOutline,
    outlineVariant = DarkSurfaceVariant
)

/**
 * Corner radii grow from 10 to 28 dp by size; extraSmall keeps its Shapes default.
 */
val ScienceMasterShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

@Composable
fun ScienceMasterTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    isBengali: Boolean = true,
    content: @Composable () -> Unit
) {
    // darkTheme follows the system setting unless the caller passes a value.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    
    // The typography depends only on isBengali, which defaults to true.
    val appTypography = buildAppTypography(isBengali)

    val view = LocalView.current
    // isInEditMode is true in tool previews, so the window work is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bars follow darkTheme
        // whenever it changes.
        SideEffect {
            // as? gives null when the context is not an Activity, and then the bars are left
            // unchanged.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                val insetsController = WindowCompat.getInsetsController(window, view)
                // True means dark icons, so the light theme (darkTheme false) gets dark icons on
                // its pale bars.
                insetsController.isAppearanceLightStatusBars = !darkTheme
                insetsController.isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = ScienceMasterShapes,
        typography = appTypography,
        content = content
    )
}
