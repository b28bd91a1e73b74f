/*
 * Builds the scrollable body of a route stage screen as a LazyColumn whose rows are chosen from
 * the given flags and from whether the UI state carries a route workflow. The list content is
 * built once as a remembered LazyListScope lambda and handed to the LazyColumn, so the remember
 * keys decide when the rows are rebuilt. Rows always come in the same order: route summary, then
 * either the workflow or the fallback row, then weight, notes, photo actions, photo grid and
 * footer. Several MutableState holders and activity-result launchers are passed through unchanged,
 * so rows that write to them share those values with each other and with the caller.
 */
package pl.lorveno.kierowca.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity

/**
 * Body of the stage screen's Scaffold, inset by its padding. It takes every input the list needs
 * and reads them again on each composition.
 */
@Composable
internal fun RouteStageContent(
    padding: PaddingValues,
    horizontalPadding: Dp,
    route: DriverRouteDto?,
    state: DriverUiState,
    stage: String,
    stagePhotos: List<RoutePhotoDto>,
    usableStageUploads: List<PhotoUploadEntity>,
    stagePreparations: List<PreparingPhotoUpload>,
    onStepToggle: (String, Boolean) -> Unit,
    cameraAttachmentTargetState: MutableState<RouteWorkflowAttachmentTarget?>,
    context: Context,
    cameraUriState: MutableState<Uri?>,
    pendingCameraModeState: MutableState<RouteStageCameraMode?>,
    prepareSinglePhotoMetadata: () -> Job,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pickerAttachmentTargetState: MutableState<RouteWorkflowAttachmentTarget?>,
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
    voiceDictationActiveState: MutableState<Boolean>,
    showPhotoActions: Boolean,
    openMultiplePhotoCamera: () -> Job,
    showPhotoGrid: Boolean,
    cargoStagePhotos: List<RoutePhotoDto>,
    stageUploads: List<PhotoUploadEntity>,
    cargoStagePreparations: List<PreparingPhotoUpload>,
    onPhoto: (RoutePhotoDto) -> Unit,
    onDeletePhoto: (RoutePhotoDto) -> Unit,
    onDeleteUpload: (PhotoUploadEntity) -> Unit,
    onRetryUpload: (PhotoUploadEntity) -> Unit,
) {
    // Every value the content lambda below reads must appear in the remember keys. A value left
    // out keeps its first captured instance, and the list would render stale data.
    // horizontalPadding is not a key because only the LazyColumn call reads it. Lambdas and
    // launchers are compared by equality, so a caller passing a fresh lambda on each recomposition
    // rebuilds the content every time.
        // The list content is rebuilt only when one of its inputs changes.
        val routeContent = remember<LazyListScope.() -> Unit>(
            route,
            state,
            showWeightInput,
            showNotesInput,
            showPhotoActions,
            showPhotoGrid,
            stage,
            stagePhotos,
            usableStageUploads,
            stagePreparations,
            onStepToggle,
            cameraAttachmentTargetState,
            context,
            cameraUriState,
            pendingCameraModeState,
            prepareSinglePhotoMetadata,
            cameraLauncher,
            cameraPermissionLauncher,
            pickerAttachmentTargetState,
            pickerLauncher,
            filePickerLauncher,
            weightRequirement,
            attachmentCount,
            photoRequirement,
            weightBlocker,
            onWeightChange,
            weightLabel,
            onNotesChange,
            voiceDictationActiveState,
            openMultiplePhotoCamera,
            cargoStagePhotos,
            stageUploads,
            cargoStagePreparations,
            onPhoto,
            onDeletePhoto,
            onDeleteUpload,
            onRetryUpload,
        ) {
            {
                // The route summary row exists only when route is non-null; with a null route the
                // first row is the workflow or fallback row. None of the rows pass a key, so each
                // is identified by its position, and showing or hiding one row shifts the
                // positions of the rows after it.
                route?.let {
                    item {
                        RouteStageDriverRouteItem(
                            route = it,
                        )
                    }
                }
                // Exactly one of the workflow and fallback rows is emitted, chosen on every
                // rebuild from state.routeWorkflow. Only the workflow row receives the camera,
                // picker and file-picker plumbing. It is given the stagePhotos, usableStageUploads
                // and stagePreparations lists, not the cargo lists used by the grid.
                if (state.routeWorkflow != null) {
                    item {
                        RouteStageWorkflowItem(
                            state = state,
                            stage = stage,
                            stagePhotos = stagePhotos,
                            usableStageUploads = usableStageUploads,
                            stagePreparations = stagePreparations,
                            onStepToggle = onStepToggle,
                            cameraAttachmentTargetState = cameraAttachmentTargetState,
                            context = context,
                            cameraUriState = cameraUriState,
                            pendingCameraModeState = pendingCameraModeState,
                            prepareSinglePhotoMetadata = prepareSinglePhotoMetadata,
                            cameraLauncher = cameraLauncher,
                            cameraPermissionLauncher = cameraPermissionLauncher,
                            pickerAttachmentTargetState = pickerAttachmentTargetState,
                            pickerLauncher = pickerLauncher,
                            filePickerLauncher = filePickerLauncher,
                        )
                    }
                } else {
                    // The fallback row gets only display inputs: requirement texts, the attachment
                    // count and the weight flag, and no callbacks. It has no way to change state
                    // from here.
                    item {
                        RouteStageNoWorkflowItem(
                            showWeightInput = showWeightInput,
                            state = state,
                            weightRequirement = weightRequirement,
                            attachmentCount = attachmentCount,
                            stage = stage,
                            photoRequirement = photoRequirement,
                        )
                    }
                }
                // The weight row is independent of the workflow branch, so it can appear under
                // either one. weightBlocker may be null and is passed as is.
                if (showWeightInput) {
                    item {
                        RouteStageWeightItem(
                            state = state,
                            weightBlocker = weightBlocker,
                            onWeightChange = onWeightChange,
                            weightLabel = weightLabel,
                        )
                    }
                }
                // The dictation flag is passed as the MutableState holder itself, not as its
                // value. A write from inside the notes row is therefore seen by the caller that
                // owns the same holder.
                if (showNotesInput) {
                    item {
                        RouteStageNotesItem(
                            state = state,
                            onNotesChange = onNotesChange,
                            stage = stage,
                            voiceDictationActiveState = voiceDictationActiveState,
                        )
                    }
                }
                // This row receives the same target, URI and pending-mode holders and the same
                // camera launchers as the workflow row, so both can write into one shared camera
                // state when a workflow exists and showPhotoActions is true. Unlike the workflow
                // row, it is not given filePickerLauncher, only pickerLauncher.
                if (showPhotoActions) {
                    item {
                        RouteStagePhotoActionsItem(
                            cameraAttachmentTarget = cameraAttachmentTargetState,
                            context = context,
                            cameraUri = cameraUriState,
                            pendingCameraMode = pendingCameraModeState,
                            state = state,
                            prepareSinglePhotoMetadata = prepareSinglePhotoMetadata,
                            cameraLauncher = cameraLauncher,
                            cameraPermissionLauncher = cameraPermissionLauncher,
                            openMultiplePhotoCamera = openMultiplePhotoCamera,
                            pickerAttachmentTarget = pickerAttachmentTargetState,
                            pickerLauncher = pickerLauncher,
                        )
                    }
                }
                // The grid reads cargoStagePhotos, stageUploads and cargoStagePreparations. These
                // lists are separate from the stage lists given to the workflow row, so the two
                // rows can show different photo sets. Deleting and retrying are only reported
                // through the callbacks.
                if (showPhotoGrid) {
                    item {
                        RouteStagePhotoGridItem(
                            cargoStagePhotos = cargoStagePhotos,
                            stageUploads = stageUploads,
                            cargoStagePreparations = cargoStagePreparations,
                            state = state,
                            onPhoto = onPhoto,
                            onDeletePhoto = onDeletePhoto,
                            onDeleteUpload = onDeleteUpload,
                            onRetryUpload = onRetryUpload,
                        )
                    }
                }
                // The footer is unconditional and always last. Together with the
                // workflow-or-fallback row, this means the list never has fewer than two rows. For
                // example, with a null route and all four flags false, it shows exactly those two
                // rows.
                item {
                    RouteStageFooterItem(state = state)
                }
            }
        }
        // The Scaffold padding is applied as an outer modifier, so the list never draws under the
        // bars. contentPadding sits inside the scrolling area, adding 16dp above the first row and
        // 24dp below the last, and this space scrolls with the rows. spacedBy puts 16dp only
        // between rows, so two rows get a single gap.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(
                start = horizontalPadding,
                top = 16.dp,
                end = horizontalPadding,
                bottom = 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = routeContent,
        )
    }
