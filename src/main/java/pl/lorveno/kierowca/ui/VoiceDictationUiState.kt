/*
 * Immutable dictation UI state; defaults describe idle, non-error mode with a Polish prompt.
 */
package pl.lorveno.kierowca.ui

data class VoiceDictationUiState(
    val isListening: Boolean = false,
    val message: String = "Możesz wpisać uwagę albo podyktować ją po polsku.",
    val isError: Boolean = false,
)
