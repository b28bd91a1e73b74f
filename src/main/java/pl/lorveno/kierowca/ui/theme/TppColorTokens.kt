package pl.lorveno.kierowca.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Kolory semantyczne motywu aplikacji.
 */
data class TppColorTokens(
    val forest: Color,
    val containerGreen: Color,
    val logoLeaf: Color,
    val navy: Color,
    val surface: Color,
    val panel: Color,
    val ink: Color,
    val muted: Color,
    val outline: Color,
    val error: Color,
    val card: Color,
    val successContainer: Color,
    val successOutline: Color,
    val warningContainer: Color,
    val warningOutline: Color,
)
