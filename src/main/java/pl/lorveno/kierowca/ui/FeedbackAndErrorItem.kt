/*
 * Renders a state's feedback and error as one lazy-list item via FeedbackAndError.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.FeedbackAndErrorItem(
    state: DriverUiState
) {
    FeedbackAndError(state.feedback, state.error)
}
