package pl.lorveno.kierowca.ui

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class ReceiverUnregisterDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // unregisterReceiver throws if the receiver is not registered; runCatching swallows that
        // and any other failure during disposal.
        runCatching { context.unregisterReceiver(receiver) }
    }
}
