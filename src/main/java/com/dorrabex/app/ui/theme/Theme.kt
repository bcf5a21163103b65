/*
 * Green, blue and orange light colour schemes are built from the shared palette in Color.kt. The
 * root theme composable wraps its content in MaterialTheme with the blue scheme, AppShapes and
 * appTypography. It also tints the status bar to the blue primary after composition. The top-level
 * brand helpers return the blue primary and blue dark colours, so UI code that reads them matches
 * the scheme the theme applies.
 */
package com.dorrabex.app.ui.theme

import android.app.Activity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// ── Green scheme ──────────────────────────────────────────────────────────────
private val GreenColors = lightColorScheme(
    // Primary — buttons, main icons, FAB
    primary                = GreenPrimary,
    onPrimary              = Color.White,
    primaryContainer       = GreenContainer,
    onPrimaryContainer     = OnGreenContainer,

    // Secondary
    secondary              = Teal,
    onSecondary            = Color.White,
    secondaryContainer     = TealContainer,

    // Tertiary
    tertiary               = Amber,
    onTertiary             = Color(0xFF3B2E00),
    tertiaryContainer      = AmberContainer,

    // Surfaces
    background             = AppBackground,
    onBackground           = TextPrimary,
    surface                = SurfaceCard,
    onSurface              = TextPrimary,
    surfaceVariant         = Color(0xFFE7EDE7),
    onSurfaceVariant       = TextSecondary,
    outlineVariant         = Color(0xFFDDE5DD),

    error                  = ErrorRed,
    errorContainer         = ErrorContainer,
    outline                = OutlineSoft
)

// ── Blue scheme ───────────────────────────────────────────────────────────────
private val BlueColors = lightColorScheme(
    // Primary — buttons, main icons, FAB
    primary                = BluePrimary,
    onPrimary              = Color.White,
    primaryContainer       = BlueContainer,
    onPrimaryContainer     = OnBlueContainer,

    // Secondary (the same Teal as accent)
    secondary              = Teal,
    onSecondary            = Color.White,
    secondaryContainer     = TealContainer,

    // Tertiary
    tertiary               = Amber,
    onTertiary             = Color(0xFF3B2E00),
    tertiaryContainer      = AmberContainer,

    // Surfaces — light blue background
    background             = BlueBackground,
    onBackground           = TextPrimary,
    surface                = SurfaceCard,
    onSurface              = TextPrimary,
    surfaceVariant         = Color(0xFFE3ECF5),
    onSurfaceVariant       = BlueTextSecondary,
    outlineVariant         = Color(0xFFD9E4F0),

    error                  = ErrorRed,
    errorContainer         = ErrorContainer,
    outline                = Color(0xFFC3D2E2)
)

// ── Orange scheme ─────────────────────────────────────────────────────────────
private val OrangeColors = lightColorScheme(
    // Primary — buttons, main icons, FAB
    primary                = OrangePrimary,
    onPrimary              = Color.White,
    primaryContainer       = OrangeContainer,
    onPrimaryContainer     = OnOrangeContainer,

    // Secondary (dark orange as accent)
    secondary              = OrangeDark,
    onSecondary            = Color.White,
    secondaryContainer     = OrangeContainer,

    // Tertiary
    tertiary               = Amber,
    onTertiary             = Color(0xFF3B2E00),
    tertiaryContainer      = AmberContainer,

    // Surfaces — warm background
    background             = OrangeBackground,
    onBackground           = TextPrimary,
    surface                = SurfaceCard,
    onSurface              = TextPrimary,
    surfaceVariant         = Color(0xFFF6E7D6),
    onSurfaceVariant       = OrangeTextSecondary,
    outlineVariant         = Color(0xFFF0DDC6),

    error                  = ErrorRed,
    errorContainer         = ErrorContainer,
    outline                = Color(0xFFE4C9A9)
)

// ── Helpers the UI reads ─────────────────────────────────────────────────────
val brandPrimary: Color get() = BluePrimary
/**
 * This is a getter with no backing field, so BlueDark is returned on each read rather than stored.
 */
val brandDark:    Color get() = BlueDark

// ── Root Composable ───────────────────────────────────────────────────────────
@Composable
fun DorraBexTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // The system bars ALWAYS use the blue scheme, whatever the theme
    val view = LocalView.current
    // View.isInEditMode is true inside tool previews, so the window tint below is applied only
    // when the app really runs.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful recomposition, not during composition, so the
        // window is changed only once a frame has been committed. If the view's context is not an
        // Activity, the as? cast gives null and the tint is skipped.
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                window.statusBarColor = BlueColors.primary.toArgb()
                // Setting this to false requests light status bar icons, which stand out against
                // the dark blue bar colour set just above.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
            }
        }
    }

    // Descendants reading MaterialTheme.colorScheme get the blue values, for example primary is
    // BluePrimary and background is BlueBackground. MaterialTheme.shapes.large resolves to the 22
    // dp rounded corners from AppShapes.
    MaterialTheme(
        colorScheme = BlueColors,
        shapes      = AppShapes,
        typography  = appTypography,
        content     = content
    )
}
