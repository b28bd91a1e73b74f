package pl.lorveno.kierowca.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * Holds every input of one route stage screen and passes each on unchanged. The MutableState
 * fields are references to the caller's state, so any write to them is seen by the caller.
 */
internal class RouteStageScreenBoxContent(
    private val onBack: () -> Unit,
    private val title: String,
    private val submitLabel: String,
    private val effectiveSubmitBlocker: String,
    private val onSubmit: () -> Unit,
    private val route: DriverRouteDto,
    private val state: DriverUiState,
    private val stage: String,
    private val stagePhotos: List<RoutePhotoDto>,
    private val usableStageUploads: List<PhotoUploadEntity>,
    private val stagePreparations: List<PreparingPhotoUpload>,
    private val onStepToggle: (String, Boolean) -> Unit,
    private val cameraAttachmentTarget: MutableState<RouteWorkflowAttachmentTarget?>,
    private val context: Context,
    private val cameraUri: MutableState<Uri?>,
    private val pendingCameraMode: MutableState<RouteStageCameraMode?>,
    private val prepareSinglePhotoMetadata: () -> Job,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val pickerAttachmentTarget: MutableState<RouteWorkflowAttachmentTarget?>,
    private val pickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val filePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showWeightInput: Boolean,
    private val weightRequirement: String,
    private val attachmentCount: Int,
    private val photoRequirement: String,
    private val weightBlocker: String,
    private val onWeightChange: (String) -> Unit,
    private val weightLabel: String,
    private val showNotesInput: Boolean,
    private val onNotesChange: (String) -> Unit,
    private val voiceDictationActive: MutableState<Boolean>,
    private val showPhotoActions: Boolean,
    private val openMultiplePhotoCamera: () -> Job,
    private val showPhotoGrid: Boolean,
    private val cargoStagePhotos: List<RoutePhotoDto>,
    private val stageUploads: List<PhotoUploadEntity>,
    private val cargoStagePreparations: List<PreparingPhotoUpload>,
    private val onPhoto: (RoutePhotoDto) -> Unit,
    private val onDeletePhoto: (RoutePhotoDto) -> Unit,
    private val onDeleteUpload: (PhotoUploadEntity) -> Unit,
    private val onRetryUpload: (PhotoUploadEntity) -> Unit
) {
    // Meant to be called as the content of a BoxWithConstraints so maxWidth can be read. The width
    // is truncated to whole dp before the padding lookup, e.g. 411.7 dp becomes 411.
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Horizontal padding depends on the available width of the surrounding box.
        val horizontalPadding: Dp = screenHorizontalPaddingDp(scope.maxWidth.value.toInt()).dp
        // The Scaffold's inner padding goes first so content is not drawn under the top and submit
        // bars. The arguments to RouteStageContent are positional and several share a type
        // (stagePhotos and cargoStagePhotos, stageUploads and usableStageUploads), so a swap in
        // order would still compile but show the wrong data.
        Scaffold(
            topBar = { RouteStageTopBar(onBack, title) },
            bottomBar = { RouteStageSubmitBar(submitLabel, effectiveSubmitBlocker, onSubmit) },
            containerColor = TppTheme.colors.surface,
            content = { padding ->
                RouteStageContent(
                    padding, horizontalPadding,
                    route, state, stage, stagePhotos, usableStageUploads, stagePreparations, onStepToggle, cameraAttachmentTarget,
                    context, cameraUri, pendingCameraMode, prepareSinglePhotoMetadata, cameraLauncher, cameraPermissionLauncher,
                    pickerAttachmentTarget, pickerLauncher, filePickerLauncher,
                    showWeightInput, weightRequirement, attachmentCount, photoRequirement, weightBlocker, onWeightChange, weightLabel,
                    showNotesInput, onNotesChange, voiceDictationActive, showPhotoActions, openMultiplePhotoCamera, showPhotoGrid,
                    cargoStagePhotos, stageUploads, cargoStagePreparations, onPhoto, onDeletePhoto, onDeleteUpload, onRetryUpload
                )
            },
        )
    }
}
