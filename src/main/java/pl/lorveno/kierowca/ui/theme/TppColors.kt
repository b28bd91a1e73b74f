/*
 * Defines fixed theme colors as ARGB literals; each one starts with alpha 0xFF, so every color is
 * fully opaque, with no transparency.
 */
package pl.lorveno.kierowca.ui.theme

import androidx.compose.ui.graphics.Color

object TppColors {
    val Forest = Color(0xFF154212)
    val ContainerGreen = Color(0xFF2D5A27)
    val LogoLeaf = Color(0xFF609830)
    val Navy = Color(0xFF1B365D)
    val Surface = Color(0xFFF7FAF8)
    val Panel = Color(0xFFEBEFED)
    val Ink = Color(0xFF181C1B)
    val Muted = Color(0xFF42493E)
    val Outline = Color(0xFFC2C9BB)
    val Error = Color(0xFFBA1A1A)
}
