/*
 * Builds two parallel styling sets, one for each AppThemeMode: custom color tokens, a Material
 * color scheme and corner shapes. TppKierowcaTheme picks one set from the mode, colors the
 * Activity's status and navigation bars after each composition, publishes the tokens through
 * LocalTppColorTokens and wraps content in MaterialTheme with the matching scheme and shapes.
 * Composables read custom colors from the local and standard roles from MaterialTheme, and both
 * come from the same mode choice.
 */
package pl.lorveno.kierowca.ui.theme

import android.app.Activity
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/**
 * The first ten tokens reuse TppColors values; card and the four success and warning colors are
 * defined only here.
 */
private val CurrentColorTokens = TppColorTokens(
    forest = TppColors.Forest,
    containerGreen = TppColors.ContainerGreen,
    logoLeaf = TppColors.LogoLeaf,
    navy = TppColors.Navy,
    surface = TppColors.Surface,
    panel = TppColors.Panel,
    ink = TppColors.Ink,
    muted = TppColors.Muted,
    outline = TppColors.Outline,
    error = TppColors.Error,
    card = Color.White,
    successContainer = Color(0xFFEAF7EF),
    successOutline = Color(0xFF9BD1AD),
    warningContainer = Color(0xFFFFF7E6),
    warningOutline = Color(0xFFE6B85C),
)

/**
 * Holds the same fields with literal ARGB values; Material3Scheme reads its primary, secondary,
 * surface, ink and error roles from these tokens, so editing a token changes both.
 */
private val Material3ColorTokens = TppColorTokens(
    forest = Color(0xFF226C2C),
    containerGreen = Color(0xFF2F7D32),
    logoLeaf = Color(0xFF5FA642),
    navy = Color(0xFF225A86),
    surface = Color(0xFFF8FBF6),
    panel = Color(0xFFEAF1E6),
    ink = Color(0xFF172018),
    muted = Color(0xFF566252),
    outline = Color(0xFFBAC8B5),
    error = Color(0xFFBA1A1A),
    card = Color(0xFFFFFFFF),
    successContainer = Color(0xFFDFF4E2),
    successOutline = Color(0xFF8EC69A),
    warningContainer = Color(0xFFFFF1D6),
    warningOutline = Color(0xFFE4B45B),
)

/**
 * Because this local is static, providing a different value recomposes the whole subtree under the
 * provider. Its default, CurrentColorTokens, applies to any read made outside TppKierowcaTheme.
 */
internal val LocalTppColorTokens: ProvidableCompositionLocal<TppColorTokens> =
    staticCompositionLocalOf { CurrentColorTokens }

/**
 * Built directly from TppColors, not from CurrentColorTokens; surface is white while background
 * uses TppColors.Surface, and unlisted roles keep lightColorScheme defaults.
 */
private val CurrentScheme: ColorScheme = lightColorScheme(
    primary = TppColors.Forest,
    onPrimary = Color.White,
    primaryContainer = TppColors.ContainerGreen,
    secondary = TppColors.Navy,
    background = TppColors.Surface,
    onBackground = TppColors.Ink,
    surface = Color.White,
    onSurface = TppColors.Ink,
    surfaceVariant = TppColors.Panel,
    onSurfaceVariant = TppColors.Muted,
    error = TppColors.Error,
    outline = TppColors.Outline,
)

/**
 * Also fills the container, tertiary and outlineVariant roles that CurrentScheme leaves at
 * defaults; here background and surface share one token.
 */
private val Material3Scheme: ColorScheme = lightColorScheme(
    primary = Material3ColorTokens.forest,
    onPrimary = Color.White,
    primaryContainer = Material3ColorTokens.containerGreen,
    onPrimaryContainer = Color.White,
    secondary = Material3ColorTokens.navy,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD2E7F7),
    onSecondaryContainer = Color(0xFF071E30),
    tertiary = Color(0xFF7A5D00),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFE08A),
    background = Material3ColorTokens.surface,
    onBackground = Material3ColorTokens.ink,
    surface = Material3ColorTokens.surface,
    onSurface = Material3ColorTokens.ink,
    surfaceVariant = Material3ColorTokens.panel,
    onSurfaceVariant = Material3ColorTokens.muted,
    error = Material3ColorTokens.error,
    outline = Material3ColorTokens.outline,
    outlineVariant = Color(0xFFD5DED1),
)

/**
 * Tighter radii: medium and large are both 8 dp.
 */
private val CurrentShapes = Shapes(
    extraSmall = RoundedCornerShape(2.dp),
    small = RoundedCornerShape(4.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(8.dp),
    extraLarge = RoundedCornerShape(12.dp),
)

/**
 * Radii rise steadily from 8 dp to 32 dp.
 */
private val Material3Shapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

/**
 * With no mode argument this resolves to AppThemeMode.Default, which is Material3.
 */
@Composable
fun TppKierowcaTheme(
    mode: AppThemeMode = AppThemeMode.Default,
    content: @Composable () -> Unit,
) {
    // Only Material3 is tested for, so every other mode, today just Current, takes the Current
    // set; the three selections must stay consistent.
    val colorTokens = if (mode == AppThemeMode.Material3) Material3ColorTokens else CurrentColorTokens
    val scheme = if (mode == AppThemeMode.Material3) Material3Scheme else CurrentScheme
    val shapes = if (mode == AppThemeMode.Material3) Material3Shapes else CurrentShapes
    val view = LocalView.current
    // isInEditMode is true in design-tool previews, so window changes are skipped there.
    if (!view.isInEditMode) {
        // Match the system bars to the theme surface with dark icons.
        SideEffect {
            // When the view's context is not an Activity the cast yields null and the bars are
            // left unchanged.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                window.statusBarColor = colorTokens.surface.toArgb()
                window.navigationBarColor = colorTokens.surface.toArgb()
                // Light appearance gives dark bar icons and is set to true in both modes, whatever
                // the surface color.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = true
                WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = true
            }
        }
    }
    // Tokens are provided outside MaterialTheme so everything in content sees the local and the
    // scheme together.
    CompositionLocalProvider(LocalTppColorTokens provides colorTokens) {
        MaterialTheme(
            colorScheme = scheme,
            shapes = shapes,
            content = content,
        )
    }
}
