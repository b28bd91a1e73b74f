/*
 * Renders the workflow steps card for one route stage and connects each step's attachment buttons
 * to the camera, photo picker or file picker. The composable reads the stage's steps, completed
 * step ids and weight text from DriverUiState. It passes them, the photo lists and three
 * remembered callbacks to RouteWorkflowStepsCard. Each callback first stores a
 * RouteWorkflowAttachmentTarget of step and document id in hoisted MutableState and then starts
 * its launcher. The camera path also stores the capture Uri and a pending mode, and it may go
 * through a permission request first.
 */
package pl.lorveno.kierowca.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.Job
import pl.lorveno.kierowca.data.model.DriverRouteWorkflowStepDto
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity

@Composable
internal fun RouteStageWorkflowItem(state: DriverUiState, stage: String, stagePhotos: List<RoutePhotoDto>, usableStageUploads: List<PhotoUploadEntity>, stagePreparations: List<PreparingPhotoUpload>,
                onStepToggle: (stepId: String, checked: Boolean) -> Unit, cameraAttachmentTargetState: MutableState<RouteWorkflowAttachmentTarget?>, context: Context, cameraUriState: MutableState<Uri?>, pendingCameraModeState: MutableState<RouteStageCameraMode?>,
                prepareSinglePhotoMetadata: () -> Job, cameraLauncher: ManagedActivityResultLauncher<Uri,
                Boolean>, cameraPermissionLauncher: ManagedActivityResultLauncher<Array<String>,
                Map<String, Boolean>>, pickerAttachmentTargetState: MutableState<RouteWorkflowAttachmentTarget?>,
                pickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
                filePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
        // Looks up only the steps belonging to this stage from the whole route workflow; completed
        // ids and weight text pass through unchanged.
        val workflowSteps: List<DriverRouteWorkflowStepDto> = routeWorkflowSteps(state.routeWorkflow, stage)
        val stepIds: Set<String> = state.routeStageCompletedStepIds
        val weightText: String = state.routeStageWeightText
        // State is one of the keys, so this lambda is rebuilt for each new DriverUiState and reads
        // the current precise-location setting.
        val onCameraAttach: (stepId: String, documentId: String) -> Unit =
            remember(cameraAttachmentTargetState, context, cameraUriState, pendingCameraModeState,
                    state, prepareSinglePhotoMetadata, cameraLauncher, cameraPermissionLauncher) { { stepId, documentId -> launchCamera(context,
                state, prepareSinglePhotoMetadata, cameraLauncher, cameraPermissionLauncher,
                cameraAttachmentTargetState, cameraUriState, pendingCameraModeState, stepId,
                documentId) } }
        // The picker and file callbacks write the same pickerAttachmentTargetState, so only the
        // target of the most recently launched one is kept.
        val onPickerAttach: (stepId: String, documentId: String) -> Unit =
            remember(pickerAttachmentTargetState, pickerLauncher) { { stepId, documentId -> launchPicker(pickerLauncher,
                pickerAttachmentTargetState, stepId, documentId) } }
        val onFileAttach: (stepId: String, documentId: String) -> Unit =
            remember(pickerAttachmentTargetState, filePickerLauncher) { { stepId, documentId -> launchFilePicker(filePickerLauncher,
                pickerAttachmentTargetState, stepId, documentId) } }
        RouteWorkflowStepsCard(workflowSteps, stepIds, weightText, stagePhotos,
            usableStageUploads, stagePreparations, onStepToggle, onCameraAttach,
            onPickerAttach, onFileAttach)
}

        private fun launchCamera(context: Context, state: DriverUiState, prepareSinglePhotoMetadata: () -> Job,
                cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>, cameraPermissionLauncher:
                ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, cameraAttachmentTargetState:
                MutableState<RouteWorkflowAttachmentTarget?>, cameraUriState: MutableState<Uri?>, pendingCameraModeState:
                MutableState<RouteStageCameraMode?>, stepId: String, documentId: String): Unit {
            // Target, Uri and mode are all stored before any launcher starts, so they are already
            // in place when a result comes back.
            cameraAttachmentTargetState.value = RouteWorkflowAttachmentTarget(stepId, documentId)
            val uri: Uri = createCameraUri(context)
            cameraUriState.value = uri
            pendingCameraModeState.value = RouteStageCameraMode.Single
            // Which permissions are returned depends on whether the state requires precise
            // location for photos.
            val permissions: Array<String> = cameraCapturePermissions(context,
                state.requirePreciseLocationForPhotos)
            // Nothing left to request: open the camera right away instead of waiting for the permission result
            if (permissions.isEmpty()) {
                // The pending mode stays set only while a permission request is outstanding; the
                // metadata Job is started but not awaited before the camera opens.
                pendingCameraModeState.value = null
                prepareSinglePhotoMetadata()
                cameraLauncher.launch(uri)
            } else {
                // The camera launch is deferred, and the Uri, the target and the Single mode stay
                // in state while the permission request runs.
                cameraPermissionLauncher.launch(permissions)
            }
        }

        private fun launchPicker(pickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, pickerAttachmentTargetState: MutableState<RouteWorkflowAttachmentTarget?>, stepId: String, documentId: String): Unit {
            pickerAttachmentTargetState.value = RouteWorkflowAttachmentTarget(stepId, documentId)
            // Restricted to images, unlike the file picker below.
            pickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }

        private fun launchFilePicker(filePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
                pickerAttachmentTargetState: MutableState<RouteWorkflowAttachmentTarget?>, stepId: String, documentId: String): Unit {
            pickerAttachmentTargetState.value = RouteWorkflowAttachmentTarget(stepId, documentId)
            // Accepts PDF as well as JPEG and PNG, so a document that is not a photo can be
            // attached to a step.
            filePickerLauncher.launch(arrayOf("application/pdf", "image/jpeg", "image/png"))
        }
