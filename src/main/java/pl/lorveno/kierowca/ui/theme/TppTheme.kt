/*
 * Reads color tokens from LocalTppColorTokens, so access works only inside composables.
 */
package pl.lorveno.kierowca.ui.theme

import androidx.compose.runtime.Composable

object TppTheme {
    val colors: TppColorTokens
        @Composable get() = LocalTppColorTokens.current
}
