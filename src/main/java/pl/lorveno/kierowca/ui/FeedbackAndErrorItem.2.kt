package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy-list item that shows the state's feedback and error together.
 */
internal class FeedbackAndErrorItem(
    private val state: DriverUiState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FeedbackAndError(state.feedback, state.error)
    }
}
