/*
 * Builds one route stage screen as a Material 3 Scaffold. It has a top bar with the back action
 * and title, and a bottom submit bar whose label, blocker text and submit action come from the
 * caller. The body is drawn on the theme's surface color. Everything else goes straight to
 * RouteStageContent, including the camera, picker and permission launchers, the upload lists, and
 * the weight, notes and photo flags. Two paddings go with them: the Scaffold's inner padding and
 * the width-based horizontal padding. The function keeps no state of its own, and all mutable
 * state belongs to the caller.
 */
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
 * Takes every input of one route stage screen and passes each on unchanged. The MutableState
 * parameters are references to the caller's state, so any write to them is seen by the caller.
 */
@Composable
internal fun RouteStageScreenBoxContent(
    scope: BoxWithConstraintsScope,
    onBack: () -> Unit,
    title: String,
    submitLabel: String,
    effectiveSubmitBlocker: String?,
    onSubmit: () -> Unit,
    route: DriverRouteDto,
    state: DriverUiState,
    stage: String,
    stagePhotos: List<RoutePhotoDto>,
    usableStageUploads: List<PhotoUploadEntity>,
    stagePreparations: List<PreparingPhotoUpload>,
    onStepToggle: (String, Boolean) -> Unit,
    cameraAttachmentTarget: MutableState<RouteWorkflowAttachmentTarget?>,
    context: Context,
    cameraUri: MutableState<Uri?>,
    pendingCameraMode: MutableState<RouteStageCameraMode?>,
    prepareSinglePhotoMetadata: () -> Job,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pickerAttachmentTarget: MutableState<RouteWorkflowAttachmentTarget?>,
    pickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    filePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    showWeightInput: Boolean,
    weightRequirement: String,
    attachmentCount: Int,
    photoRequirement: String,
    weightBlocker: String?,
    onWeightChange: (String) -> Unit,
    weightLabel: String,
    showNotesInput: Boolean,
    onNotesChange: (String) -> Unit,
    voiceDictationActive: MutableState<Boolean>,
    showPhotoActions: Boolean,
    openMultiplePhotoCamera: () -> Job,
    showPhotoGrid: Boolean,
    cargoStagePhotos: List<RoutePhotoDto>,
    stageUploads: List<PhotoUploadEntity>,
    cargoStagePreparations: List<PreparingPhotoUpload>,
    onPhoto: (RoutePhotoDto) -> Unit,
    onDeletePhoto: (RoutePhotoDto) -> Unit,
    onDeleteUpload: (PhotoUploadEntity) -> Unit,
    onRetryUpload: (PhotoUploadEntity) -> Unit
) {
    // Meant to be called as the content of a BoxWithConstraints so maxWidth can be read. The width
    // is truncated to whole dp before the padding lookup, e.g. 411.7 dp becomes 411.
        // Horizontal padding depends on the available width of the surrounding box.
        val horizontalPadding: Dp = screenHorizontalPaddingDp(scope.maxWidth.value.toInt()).dp
        // The padding given to the content lambda leaves room for the top and bottom bars, so
        // passing it on keeps stage content from sitting under them. RouteStageContent takes its
        // arguments by position, so this order must match its parameter list exactly. Swapping
        // neighbours of the same type, such as onPhoto and onDeletePhoto or onDeleteUpload and
        // onRetryUpload, would still compile but would send taps to the wrong action.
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
