@file:JvmName("ApiErrorMapperKt")

package pl.lorveno.kierowca.data

import java.util.concurrent.CancellationException

/**
 * Call this in catch-all handlers so coroutine cancellation still propagates instead of being
 * swallowed.
 */
fun Throwable.rethrowIfCancellation() {
    if (this is CancellationException) {
        throw this
    }
}
