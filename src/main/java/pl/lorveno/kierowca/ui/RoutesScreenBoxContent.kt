/*
 * Lays out the routes screen inside a Scaffold whose top bar, bottom bar and body are each built
 * from the box's measured size. The width and height read here are shared by all three slots: the
 * height goes to both bars, and the width decides the horizontal padding and whether the action
 * text is compact. Every callback, launcher and shared flag goes unchanged to the body only. The
 * bars get just the state and the refresh and profile callbacks.
 */
package pl.lorveno.kierowca.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Job

import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * Takes the screen state, callbacks, launchers and shared flags, reads the box size and passes
 * them on to the bars and body.
 */
@Composable
internal fun BoxWithConstraintsScope.RoutesScreenBoxContent(
    state: DriverUiState,
    onRefresh: () -> Unit,
    onProfile: () -> Unit,
    onDate: (String) -> Unit,
    context: Context,
    prepareCameraMetadata: () -> Job,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onPhotoQueue: () -> Unit,
    onRoute: (String) -> Unit,
    showRouteDatePicker: MutableState<Boolean>,
    showTachographConfirmation: MutableState<Boolean>,
    cameraUri: MutableState<Uri?>,
) {
    // maxWidth is in dp, and toInt truncates it, so a width of 359.9 dp becomes 359.
    val screenWidth = maxWidth.value.toInt()
    val screenHeight = maxHeight.value.toInt()
    // The padding depends only on the truncated width, so the top bar and the body always line up
    // to the same inset.
    val horizontalPadding = screenHorizontalPaddingDp(screenWidth).dp
    // The check uses the truncated value, so 359.9 dp counts as compact and 360 dp does not.
    val compactActionText = screenWidth < 360
    // The slots are built as lambdas so Scaffold can measure the bars first and then hand the body
    // the padding they take up.
    val topBar: @Composable () -> Unit = {
        routesScreenTopBar(
            screenHeight = screenHeight,
            state = state,
            horizontalPadding = horizontalPadding,
        )
    }
    val bottomBar: @Composable () -> Unit = {
        routesScreenActions(
            screenHeight = screenHeight,
            onRefresh = onRefresh,
            onProfile = onProfile,
        )
    }
    // paddingValues comes from Scaffold and holds the space the two bars use, so the body must
    // apply it to avoid being drawn under them.
    val body: @Composable (PaddingValues) -> Unit = { paddingValues ->
        routesScreenBody(
            padding = paddingValues,
            state = state,
            onRefresh = onRefresh,
            horizontalPadding = horizontalPadding,
            compactWidth = compactActionText,
            onDate = onDate,
            context = context,
            prepareCameraMetadata = prepareCameraMetadata,
            cameraLauncher = cameraLauncher,
            cameraPermissionLauncher = cameraPermissionLauncher,
            onPhotoQueue = onPhotoQueue,
            onRoute = onRoute,
            showRouteDatePicker = showRouteDatePicker,
            showTachographConfirmation = showTachographConfirmation,
            cameraUri = cameraUri,
        )
    }
    // The container colour fills the area behind all three slots.
    Scaffold(
        topBar = topBar,
        bottomBar = bottomBar,
        containerColor = TppTheme.colors.surface,
        content = body,
    )
}
