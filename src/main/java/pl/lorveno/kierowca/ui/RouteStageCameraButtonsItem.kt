/*
 * Builds the photo actions of a route stage: a single-photo camera button, a multi-photo camera
 * button and, when the state allows it, a gallery picker button. Each camera handler clears the
 * camera attachment target, records the pending camera mode and asks cameraCapturePermissions what
 * to request. It then either starts the capture at once or hands that array to the permission
 * launcher. All state it writes lives in the MutableState holders passed in.
 */
package pl.lorveno.kierowca.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import pl.lorveno.kierowca.ui.theme.TppTheme

@Composable
internal fun RouteStagePhotoActionsItem(
    cameraAttachmentTarget: MutableState<RouteWorkflowAttachmentTarget?>,
    context: Context,
    cameraUri: MutableState<Uri?>,
    pendingCameraMode: MutableState<RouteStageCameraMode?>,
    state: DriverUiState,
    prepareSinglePhotoMetadata: () -> Job?,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    openMultiplePhotoCamera: () -> Job?,
    pickerAttachmentTarget: MutableState<RouteWorkflowAttachmentTarget?>,
    pickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Single-photo flow: the capture URI is created and stored in cameraUri
                        // before either branch, so it is set whether the camera opens now or after
                        // the permission request.
                        RouteStageCameraActions(
                            onSinglePhotoCamera = {
                                cameraAttachmentTarget.value = null
                                val uri = createCameraUri(context)
                                cameraUri.value = uri
                                pendingCameraMode.value = RouteStageCameraMode.Single
                                val requiredPermissions = cameraCapturePermissions(
                                    context,
                                    state.requirePreciseLocationForPhotos,
                                )
                                if (requiredPermissions.isEmpty()) {
                                    // With nothing to request, the pending mode is cleared at
                                    // once, because the capture starts here rather than after a
                                    // permission result.
                                    pendingCameraMode.value = null
                                    // Metadata preparation starts before the camera opens; its Job
                                    // is not awaited, so the launch does not wait for it.
                                    prepareSinglePhotoMetadata()
                                    cameraLauncher.launch(uri)
                                } else {
                                    // On this path pendingCameraMode stays Single, recording which
                                    // capture the permission request belongs to.
                                    cameraPermissionLauncher.launch(requiredPermissions)
                                }
                            },
                            onMultiplePhotosCamera = {
                                cameraAttachmentTarget.value = null
                                cameraUri.value = null
                                pendingCameraMode.value = RouteStageCameraMode.Multiple
                                val requiredPermissions = cameraCapturePermissions(
                                    context,
                                    state.requirePreciseLocationForPhotos,
                                )
                                if (requiredPermissions.isEmpty()) {
                                    // Multi-photo flow: cameraUri is left null, and the mode is
                                    // cleared only when the camera opens without a permission
                                    // request, as in the single flow.
                                    pendingCameraMode.value = null
                                    openMultiplePhotoCamera()
                                } else {
                                    cameraPermissionLauncher.launch(requiredPermissions)
                                }
                            },
                        )
                        // Picking from the gallery clears the picker attachment target and limits
                        // the picker to images.
                        if (state.allowGalleryUploads) {
                            CargoActionButton(
                                text = "Dodaj zdjęcie z galerii",
                                icon = Icons.Outlined.AddPhotoAlternate,
                                tint = TppTheme.colors.containerGreen,
                                onClick = {
                                    pickerAttachmentTarget.value = null
                                    pickerLauncher.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                    )
                                },
                            )
                        }
                    }
    }
