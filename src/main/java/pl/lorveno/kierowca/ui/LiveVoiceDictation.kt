/*
 * Provides a route-stage notes field in Compose that accepts typed or dictated text, plus helpers
 * that append recognized speech to existing notes and turn SpeechRecognizer error codes into
 * Polish messages. VoiceNotesField holds the dictation UI state and creates an
 * AndroidLiveVoiceDictation controller on the application context. It starts the controller
 * directly when RECORD_AUDIO is already granted, or after a permission request. The controller
 * reports each new state through a callback that replaces dictationState, and that state drives
 * the read-only flag, the button, the spinner and the status line. Disposing the field reports
 * listening as false and destroys the controller.
 */
package pl.lorveno.kierowca.ui

import android.Manifest
import android.content.pm.PackageManager
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * Trims only the end of the existing text and both ends of the recognized text, then joins them
 * with one space: "Korek  " and " przy zjeździe " become "Korek przy zjeździe" before
 * normalization. A blank addition returns the existing text normalized as given, and a blank base
 * yields the addition alone.
 */
fun mergeDictationText(existingText: String, recognizedText: String): String {
    val base = existingText.trimEnd()
    val addition = recognizedText.trim()
    if (addition.isBlank()) return normalizeRouteStageNotes(existingText)
    val merged = if (base.isBlank()) addition else "$base $addition"
    return normalizeRouteStageNotes(merged)
}

@Composable
fun VoiceNotesField(
    value: String,
    onValueChange: (String) -> Unit,
    stageLabel: String,
    enabled: Boolean,
    onListeningChanged: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    var dictationState by remember { mutableStateOf(VoiceDictationUiState()) }
    // These delegates let startDictation read the latest value and callback when it runs, even
    // when it is called from a permission result that arrives after later recompositions.
    val currentValue by rememberUpdatedState(value)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    // The controller is keyed on the context, so a new context builds a new controller, and the
    // DisposableEffect keyed on it destroys the old one.
    val controller = remember(context) { AndroidLiveVoiceDictation(context.applicationContext) }
    // The current text is handed over as the starting point, and every state the controller emits
    // replaces the whole UI state.
    val startDictation: () -> Unit = {
        controller.start(currentValue, currentOnValueChange) { dictationState = it }
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startDictation()
        } else {
            // A refused permission leaves dictation stopped and shows an error instead, so the
            // user can still type.
            dictationState = VoiceDictationUiState(
                message = "Brak dostępu do mikrofonu. Możesz nadal wpisać uwagę ręcznie.",
                isError = true,
            )
        }
    }

    // This runs on first composition and again whenever isListening flips, so the parent hears
    // each transition.
    LaunchedEffect(dictationState.isListening) {
        onListeningChanged(dictationState.isListening)
    }
    // Leaving the screen ends any running dictation and releases the recognizer.
    DisposableEffect(controller) {
        onDispose {
            // Listening is reported as false before the controller is destroyed, so the parent is
            // not left believing dictation continues after the field leaves.
            onListeningChanged(false)
            controller.destroy()
        }
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = value,
            onValueChange = { currentOnValueChange(normalizeRouteStageNotes(it)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = dictationState.isListening,
            label = { Text("Uwagi do $stageLabel (opcjonalnie)") },
            placeholder = { Text("Wpisz lub podyktuj uwagę") },
            supportingText = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("Zapisujemy tylko tekst uwagi.")
                    // The counter only displays the length against 2000 and does not limit input
                    // here.
                    Text("${value.length}/2000")
                }
            },
            maxLines = 6,
            minLines = 3,
        )
        OutlinedButton(
            onClick = {
                if (dictationState.isListening) {
                    controller.stop()
                } else if (
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    startDictation()
                } else {
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = enabled,
        ) {
            Icon(
                if (dictationState.isListening) Icons.Outlined.StopCircle else Icons.Outlined.Mic,
                contentDescription = null,
            )
            Text(
                if (dictationState.isListening) "Zakończ dyktowanie" else "Dyktuj uwagę",
                modifier = Modifier.padding(start = 10.dp),
                fontWeight = FontWeight.Bold,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (dictationState.isListening) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = TppTheme.colors.forest,
                    strokeWidth = 2.dp,
                )
            }
            // The status line shows whatever message the current state carries, in a fixed red for
            // errors and the theme's muted colour otherwise.
            Text(
                dictationState.message,
                color = if (dictationState.isError) Color(0xFFB42318) else TppTheme.colors.muted,
            )
        }
    }
}

/**
 * Related codes share one message: both language errors map to the same text, and so do both
 * network errors. Any code not listed falls through to the generic retry message.
 */
fun speechRecognitionErrorMessage(error: Int): String = when (error) {
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Brak dostępu do mikrofonu. Możesz wpisać uwagę ręcznie."
    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
        "Polskie rozpoznawanie mowy nie jest dostępne na tym telefonie."
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NETWORK ->
        "Rozpoznawanie mowy nie ma teraz połączenia. Spróbuj ponownie lub wpisz uwagę."
    SpeechRecognizer.ERROR_NO_MATCH -> "Nie rozpoznano słów. Mów wyraźnie i spróbuj ponownie."
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Mikrofon jest teraz zajęty. Odczekaj chwilę i spróbuj ponownie."
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Nie usłyszałem mowy. Naciśnij „Dyktuj uwagę” i spróbuj ponownie."
    else -> "Nie udało się rozpoznać mowy. Spróbuj ponownie lub wpisz uwagę ręcznie."
}
