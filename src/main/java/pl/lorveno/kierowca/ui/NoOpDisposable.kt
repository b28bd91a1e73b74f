package pl.lorveno.kierowca.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Result for an effect that has nothing to release, so dispose has no side effects.
 */
private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
