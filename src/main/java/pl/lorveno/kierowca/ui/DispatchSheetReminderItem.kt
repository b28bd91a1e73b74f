package pl.lorveno.kierowca.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.Job

private class DispatchSheetReminderItem(
    private val state: DriverUiState,
    private val context: Context,
    private val prepareCameraMetadata: () -> Job,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val cameraUri: MutableState<Uri?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Rebuilt when the context, state or launchers change, so the permission check reads the
        // current requirePreciseLocationForPhotos.
        val onClick = remember(context, state, prepareCameraMetadata, cameraLauncher, cameraPermissionLauncher) {
            {
                // Every click makes a fresh URI and stores it before any launch, including when
                // permissions are requested first.
                val uri = createCameraUri(context)
                cameraUri.value = uri
                // Missing permissions are requested first; otherwise the camera opens right away.
                val missingPermissions = cameraCapturePermissions(context, state.requirePreciseLocationForPhotos)
                if (missingPermissions.isEmpty()) {
                    // Started before the camera opens; the returned Job is not awaited.
                    prepareCameraMetadata()
                    cameraLauncher.launch(uri)
                } else {
                    cameraPermissionLauncher.launch(missingPermissions)
                }
            }
        }
        DispatchSheetReminderCard(state.dispatchSheetReminder, state.dispatchSheetUploads, onClick)
    }
}
