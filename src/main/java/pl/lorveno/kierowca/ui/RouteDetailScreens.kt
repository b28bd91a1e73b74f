/*
 * Draws the route detail and route stage screens and holds the rules that decide what they show.
 * DetailScreen takes the selected route projection (the server route with queued actions laid over
 * it) and passes it to the detail content, whose sections use routeFlowSteps,
 * routeLifecycleActions and routeSyncCallout to turn the route status and local RouteActionEntity
 * rows into step labels, buttons and a refusal notice. RouteStageScreen picks the stage from the
 * screen and gathers that stage's server photos, local uploads and preparations. It then chooses a
 * submit blocker from the workflow or the stage requirements, and connects the camera, gallery and
 * file launchers to onUpload with the stage added. PhotoGrid and its tiles show photos from three
 * sources in one list and ask before a delete, and AndroidLiveVoiceDictation wraps the platform
 * speech recognizer for the notes field.
 */
package pl.lorveno.kierowca.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.PhotoUploadMetadata
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.DriverRouteWorkflowStepDto
import pl.lorveno.kierowca.data.model.NavigationPointDto
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.model.driverLifecycleStatus
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity
import pl.lorveno.kierowca.data.upload.PhotoUploadStatus
import pl.lorveno.kierowca.data.upload.RouteActionEntity
import pl.lorveno.kierowca.data.upload.RouteActionStatus
import pl.lorveno.kierowca.data.upload.RouteActionType
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * Route detail: manifest, lifecycle and cargo photos of the selected route, with queued actions laid
 * over it. Completing the route (where the company allows it) sits in the bottom bar, apart from the
 * stage actions, since it closes the route for the office and needs the server.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun DetailScreen(
    state: DriverUiState,
    locationPermissionGranted: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onStartRoute: () -> Unit,
    onFinishRoute: () -> Unit,
    onCompleteRoute: () -> Unit,
    onRetryRouteAction: () -> Unit,
    onCorrectRouteAction: () -> Unit,
    onPhoto: (RoutePhotoDto) -> Unit,
    onDeletePhoto: (RoutePhotoDto) -> Unit,
    onDeleteUpload: (PhotoUploadEntity) -> Unit,
    onRetryUpload: (PhotoUploadEntity) -> Unit,
) {
    // LocalContext can only be read during composition, so it is taken here and passed down to
    // DetailScreenContent.
    val context = LocalContext.current
    // The indicator follows state.refreshing, and a completed pull calls onRefresh; the screen
    // never sets refreshing itself.
    val pullRefreshState = rememberPullRefreshState(state.refreshing, onRefresh)
    // The projection is null when no route is selected; route is then null too, so the bottom bar
    // stays empty while the content still gets the null projection.
    val projection = state.selectedRouteProjection
    val route = projection?.route
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The side padding is picked from the available width, truncated to whole dp; the
        // completion button and the content share it so their edges line up.
        val horizontalPadding = screenHorizontalPaddingDp(maxWidth.value.toInt()).dp
        Scaffold(
            topBar = { DetailHeaderContent(onBack) },
            bottomBar = {
                if (route != null && state.allowRouteCompletion && route.operationalCompletedAt == null &&
                    route.driverLifecycleStatus() in setOf("W TRAKCIE", "ZAKOŃCZONA") &&
                    route.canCompleteRouteFromDriverApp(state.selectedDate)
                ) {
                    // Reached only when every condition holds: the company allows completion,
                    // operationalCompletedAt is still null, the lifecycle status is W TRAKCIE or
                    // ZAKOŃCZONA, and the selected day is on or after the unloading day. For
                    // example, a route in progress viewed one day before its unloading day shows
                    // no bar. A date that cannot be read does not hide the bar.
                    Surface(color = TppTheme.colors.card) {
                        // Disabled while completingRoute is true, so a second tap cannot send
                        // another completion while the first is still running.
                        Button(
                            onClick = onCompleteRoute,
                            enabled = !state.completingRoute,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding, vertical = 12.dp),
                        ) {
                            // The label switches to the progress wording for as long as the button
                            // is disabled.
                            Text(if (state.completingRoute) "Kończę kurs…" else "Zakończ kurs")
                        }
                    }
                }
            },
            containerColor = TppTheme.colors.surface,
        ) { padding ->
            DetailScreenContent(
                padding, projection, pullRefreshState, horizontalPadding, state, context, locationPermissionGranted,
                onRefresh, onStartRoute, onFinishRoute, onRetryRouteAction, onCorrectRouteAction,
                onPhoto, onDeletePhoto, onDeleteUpload, onRetryUpload,
            )
        }
    }
}

/**
 * Adds a single item holding OfflineStaleBanner, so any lazy list on these screens can put the
 * banner first with one call.
 */
internal fun LazyListScope.routeStatusItem(state: DriverUiState) = item { OfflineStaleBanner(state) }

/**
 * Wraps every section in this file, which keeps card color, inner padding and spacing between
 * children the same everywhere.
 */
@Composable
private fun SectionCard(content: @Composable () -> Unit) {
    // Full width, so sections stack as equal-width cards inside the parent's padding.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = TppTheme.colors.card),
    ) {
        // 16 dp inside the card and 10 dp between children, placed by the Column rather than by
        // each child.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

/**
 * Bold titleMedium text in the ink color, used for section headings and for the status line.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, color = TppTheme.colors.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

/**
 * The route's loading and unloading points, each with its own navigation button when the point is
 * known, then what the office wrote about the cargo.
 */
@Composable
internal fun ManifestSection(route: DriverRouteDto, selectedDate: String, onNavigate: (NavigationPointDto) -> Unit) {
    // The title line is the route's relation label; the following lines show the contract, both
    // points, distance and notes.
    SectionCard {
        Text(route.relationLabel, color = TppTheme.colors.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // listOfNotNull drops missing fields, so a code and a contractor with no contract name
        // give "code · contractor" with no dangling separator; when all three are null the line is
        // empty.
        Text(listOfNotNull(route.contractCode, route.contractorName, route.contractName).joinToString(" · "), color = TppTheme.colors.muted)
        // Loading uses routeDate and unloading uses unloadingDate, each shown as the server sent
        // it.
        ManifestPoint("Załadunek", route.originName, route.routeDate, route.originNavigation, onNavigate)
        ManifestPoint("Rozładunek", route.destinationName, route.unloadingDate, route.destinationNavigation, onNavigate)
        // The distance is shown as received, prefixed with "ok." because it is approximate.
        route.distanceKm?.let { Text("Dystans: ok. $it km", color = TppTheme.colors.muted) }
        // Plain string comparison: the note appears only when the selected date equals the
        // unloading date and differs from the loading date, so a route that loads and unloads on
        // the same day never shows it.
        if (route.unloadingDate == selectedDate && route.routeDate != selectedDate) {
            Text("Dziś rozładunek", color = TppTheme.colors.forest, fontWeight = FontWeight.SemiBold)
        }
        // Blank office notes are skipped as well as missing ones.
        route.notes?.takeIf { it.isNotBlank() }?.let { Text("Uwagi biura: $it", color = TppTheme.colors.ink) }
    }
}

/**
 * One manifest point: label, name and an optional date on the left, and an optional navigation
 * button on the right.
 */
@Composable
private fun ManifestPoint(label: String, name: String, date: String?, point: NavigationPointDto?, onNavigate: (NavigationPointDto) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the text take all the width the button leaves, which pushes the button to
        // the row's end.
        Column(Modifier.weight(1f)) {
            Text(label, color = TppTheme.colors.muted, style = MaterialTheme.typography.labelMedium)
            Text(name, color = TppTheme.colors.ink, fontWeight = FontWeight.SemiBold)
            // The date line is left out when the route has no date for this point.
            date?.let { Text(it, color = TppTheme.colors.muted) }
        }
        // Without a navigation point there is no button, so onNavigate is only ever called with a
        // non-null point.
        if (point != null) {
            OutlinedButton(onClick = { onNavigate(point) }) { Text("Nawiguj") }
        }
    }
}

/**
 * Maps apps to try in turn: Google Maps' turn-by-turn navigation, then any app that opens a geo:
 * point, then the browser. A point without coordinates is searched for by its name.
 */
internal fun navigationIntentCandidates(point: NavigationPointDto): List<NavigationIntentCandidate> {
    // Both coordinates are needed for the coordinate links; if either is missing the point is
    // searched for by name.
    val lat = point.latitude
    val lng = point.longitude
    // Uri.encode escapes spaces and reserved characters in the name so it cannot break the query;
    // a null label becomes an empty string.
    val label = Uri.encode(point.label.orEmpty())
    return if (lat != null && lng != null) {
        // Only the first candidate names a package, which pins it to that Maps app; the other two
        // leave the choice to the system.
        listOf(
            NavigationIntentCandidate("google.navigation:q=$lat,$lng", "com.google.android.apps.maps"),
            NavigationIntentCandidate("geo:$lat,$lng?q=$lat,$lng($label)"),
            NavigationIntentCandidate("https://www.google.com/maps/dir/?api=1&destination=$lat,$lng"),
        )
    } else {
        // geo:0,0 with a q parameter is the geo URI form for a text search; an empty label gives
        // an empty query in both candidates.
        listOf(
            NavigationIntentCandidate("geo:0,0?q=$label"),
            NavigationIntentCandidate("https://www.google.com/maps/search/?api=1&query=$label"),
        )
    }
}

/**
 * Opens the first candidate that some app can handle; when none can, it returns quietly and the
 * driver sees nothing happen.
 */
internal fun openNavigation(context: Context, point: NavigationPointDto) {
    // The order comes from navigationIntentCandidates, so turn-by-turn navigation wins over a map
    // view, and a map view over the browser.
    for (candidate in navigationIntentCandidates(point)) {
        // NEW_TASK is added because startActivity from a context that is not an Activity requires
        // it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(candidate.uri))
            .apply { candidate.packageName?.let(::setPackage) }
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // An Activity is not resolved beforehand; a candidate that no app handles throws
        // ActivityNotFoundException, and that moves the loop to the next candidate.
        try {
            context.startActivity(intent)
            // Stops at the first success so the driver gets only one app.
            return
        } catch (_: ActivityNotFoundException) {
            // The next candidate.
        }
    }
}

/**
 * Builds the two stage rows, loading and unloading, each combining what the server's status says
 * with the newest local action of that stage's type.
 */
internal fun routeFlowSteps(route: DriverRouteDto, actions: List<RouteActionEntity>): List<RouteFlowStepUi> {
    // Read once and shared by both steps, so the two rows always agree on the status.
    val status = route.driverLifecycleStatus()
    fun step(key: String, title: String, type: String, done: Boolean, date: String?): RouteFlowStepUi {
        // Only the newest action of the type counts, so a later retry hides an earlier failure of
        // the same stage.
        val action = actions.filter { it.action == type }.maxByOrNull { it.createdAtEpochMillis }
        // The order of these cases matters: local trouble first, then sending, then any
        // unconfirmed action, and only then what the server says. A Start still Pending on a route
        // the projection already shows as W TRAKCIE has done true, yet it lands on InProgress,
        // "Czeka na wysłanie".
        val state = when {
            action?.status == RouteActionStatus.FailedPermanent || action?.status == RouteActionStatus.FailedConflict -> RouteFlowStepState.NeedsAttention
            action?.status == RouteActionStatus.Syncing -> RouteFlowStepState.Syncing
            // Covers Pending, WaitingForPhotos, FailedRetryable and any other status that is
            // neither a failure listed above nor Syncing nor Confirmed.
            action != null && action.status != RouteActionStatus.Confirmed -> RouteFlowStepState.InProgress
            done && action?.status == RouteActionStatus.Confirmed -> RouteFlowStepState.Confirmed
            done -> RouteFlowStepState.ServerSaved
            else -> RouteFlowStepState.Todo
        }
        // One fixed label per state, shown beside the step title.
        val label = when (state) {
            RouteFlowStepState.Todo -> "Do zrobienia"
            RouteFlowStepState.ServerSaved -> "Zapisane"
            RouteFlowStepState.InProgress -> "Czeka na wysłanie"
            RouteFlowStepState.Syncing -> "Wysyłam"
            RouteFlowStepState.Confirmed -> "Potwierdzone"
            RouteFlowStepState.NeedsAttention -> "Wymaga uwagi"
        }
        return RouteFlowStepUi(key, title, state, label, date)
    }
    // Loading counts as done once the route is in progress or finished, unloading only once it is
    // finished; each row carries that stage's date.
    return listOf(
        step("loading", "Załadunek", RouteActionType.Start, status == "W TRAKCIE" || status == "ZAKOŃCZONA", route.routeDate),
        step("unloading", "Rozładunek", RouteActionType.Finish, status == "ZAKOŃCZONA", route.unloadingDate),
    )
}

/**
 * Gives at most one button: start for a planned route on a day within its span, or unloading for a
 * route in progress from its unloading day on. A planned route viewed after its unloading day, or
 * a finished route, gets none. takeIf yields null when the day check fails, and listOfNotNull
 * turns that into an empty list.
 */
internal fun routeLifecycleActions(route: DriverRouteDto, selectedDate: String): List<RouteLifecycleActionUi> =
    when (route.driverLifecycleStatus()) {
        "ZAPLANOWANA" -> listOfNotNull(
            RouteLifecycleActionUi("Rozpocznij kurs", RouteLifecycleAction.Start).takeIf { canStartRouteFromDriverApp(route, selectedDate) },
        )
        "W TRAKCIE" -> listOfNotNull(
            RouteLifecycleActionUi("Zgłoś rozładunek", RouteLifecycleAction.Finish).takeIf { canFinishRouteFromDriverApp(route, selectedDate) },
        )
        else -> emptyList()
    }

/** The newest action the server refused: a conflict can be sent again, a permanent failure corrected. */
internal fun routeSyncCallout(actions: List<RouteActionEntity>): RouteSyncCalloutUi? {
    // Only conflicts and permanent failures count; retryable failures are not reported here. The
    // newest one by creation time wins, and with none there is no callout.
    val failed = actions
        .filter { it.status == RouteActionStatus.FailedConflict || it.status == RouteActionStatus.FailedPermanent }
        .maxByOrNull { it.createdAtEpochMillis } ?: return null
    // Any action that is not a start is worded as unloading.
    val stage = if (failed.action == RouteActionType.Start) "Załadunek" else "Rozładunek"
    // A conflict offers sending again and a permanent failure offers correcting; canCorrect is the
    // opposite of isConflict, so exactly one of the two buttons appears.
    val conflict = failed.status == RouteActionStatus.FailedConflict
    // The server's last error follows a colon when present; otherwise the sentence ends with a
    // period.
    return RouteSyncCalloutUi(
        text = "$stage nie został przyjęty przez serwer" + (failed.lastError?.let { ": $it" } ?: "."),
        isConflict = conflict,
        canCorrect = !conflict,
    )
}

/**
 * Status card of the detail screen: the status with a refresh button, the two stage rows, any
 * feedback, the refusal callout, the lifecycle buttons and hints.
 */
@Composable
internal fun RouteLifecycleSection(
    route: DriverRouteDto,
    selectedDate: String,
    feedback: String?,
    visibleActions: List<RouteActionEntity>,
    routeProgressNotificationEnabled: Boolean,
    routeLocationEnabled: Boolean,
    loadingPhotoRequirement: String,
    loadingWeightRequirement: String,
    onRefresh: () -> Unit,
    onStartRoute: () -> Unit,
    onFinishRoute: () -> Unit,
    onRetryRouteAction: () -> Unit,
    onCorrectRouteAction: () -> Unit,
) {
    // Header row: a weighted empty Box takes the free space, which pushes the refresh button to
    // the right edge.
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("Status: ${route.driverLifecycleStatus()}")
            Box(Modifier.weight(1f))
            TextButton(onClick = onRefresh) { Text("Odśwież") }
        }
        // Uses the actions handed in as visibleActions, so the stage rows reflect the same queue
        // the callout below reads.
        routeFlowSteps(route, visibleActions).forEach { step ->
            Row(Modifier.fillMaxWidth()) {
                // The stage date is appended in parentheses only when the route has one.
                Text(step.title + (step.dateLabel?.let { " ($it)" } ?: ""), Modifier.weight(1f), color = TppTheme.colors.ink)
                Text(
                    step.stateLabel,
                    color = if (step.state == RouteFlowStepState.NeedsAttention) TppTheme.colors.error else TppTheme.colors.forest,
                )
            }
        }
        // Feedback text from the state, shown as received.
        feedback?.let { Text(it, color = TppTheme.colors.forest) }
        // The callout's buttons call the retry or correct callbacks directly; the choice between
        // them comes from routeSyncCallout.
        routeSyncCallout(visibleActions)?.let { callout ->
            Text(callout.text, color = TppTheme.colors.error)
            if (callout.isConflict) OutlinedButton(onClick = onRetryRouteAction) { Text("Wyślij ponownie") }
            if (callout.canCorrect) OutlinedButton(onClick = onCorrectRouteAction) { Text("Popraw i wyślij") }
        }
        // Before the start button, the driver is told which loading inputs are required.
        routeLifecycleActions(route, selectedDate).forEach { action ->
            if (action.action == RouteLifecycleAction.Start) {
                // Only Required items are listed; Optional ones are left out. For example, weight
                // Required and photo Optional gives "Przy załadunku wymagane: tonaż."; with
                // neither required, no line appears.
                val needs = listOfNotNull(
                    "tonaż".takeIf { routeStageRequirementIsRequired(loadingWeightRequirement) },
                    "zdjęcie".takeIf { routeStageRequirementIsRequired(loadingPhotoRequirement) },
                )
                if (needs.isNotEmpty()) Text("Przy załadunku wymagane: ${needs.joinToString(", ")}.", color = TppTheme.colors.muted)
            }
            // One button per action, routed to start or finish by the action kind; at least 52 dp
            // tall for gloved or hurried taps.
            Button(
                onClick = if (action.action == RouteLifecycleAction.Start) onStartRoute else onFinishRoute,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) { Text(action.label) }
        }
        // Follows only the routeLocationEnabled flag handed in; the location mode is not consulted
        // here.
        if (routeLocationEnabled) Text("Lokalizacja kursu jest wysyłana w trakcie kursu.", color = TppTheme.colors.muted)
        // The notification hint appears only while the route is in progress.
        if (routeProgressNotificationEnabled && route.driverLifecycleStatus() == "W TRAKCIE") {
            Text("Postęp kursu widać w powiadomieniu.", color = TppTheme.colors.muted)
        }
    }
}

/**
 * Weights, notes and photos of the route, with weights still in the queue marked as waiting to be
 * sent.
 */
@Composable
internal fun CargoDocumentationSection(
    route: DriverRouteDto,
    pendingPhotoUploads: List<PhotoUploadEntity>,
    deletingPhotoIds: Set<String>,
    imageAuthHeader: String?,
    loadingWeightPending: Boolean,
    unloadingWeightPending: Boolean,
    onPhoto: (RoutePhotoDto) -> Unit,
    onDeletePhoto: (RoutePhotoDto) -> Unit,
    onDeleteUpload: (PhotoUploadEntity) -> Unit,
    onRetryUpload: (PhotoUploadEntity) -> Unit,
) {
    SectionCard {
        SectionTitle("Dokumentacja ładunku")
        // Suffix for a weight that comes from an in-flight action rather than from the server.
        val pending = " (czeka na wysłanie)"
        // The flags come from the projection: true when a queued start carries a weight, which
        // means the shown value is the driver's, not yet the server's.
        route.loadingWeight?.let { Text("Tonaż załadunku: $it t" + if (loadingWeightPending) pending else "", color = TppTheme.colors.ink) }
        route.unloadingWeight?.let { Text("Tonaż rozładunku: $it t" + if (unloadingWeightPending) pending else "", color = TppTheme.colors.ink) }
        // Notes lines appear only when the route has them.
        route.loadingNotes?.let { Text("Uwagi do załadunku: $it", color = TppTheme.colors.muted) }
        route.unloadingNotes?.let { Text("Uwagi do rozładunku: $it", color = TppTheme.colors.muted) }
        // No preparing tiles here; uploads are limited to this route, with cancelled ones and
        // those already among the server photos removed, so a finished upload is not shown twice.
        PhotoGrid(
            photos = route.photos,
            uploads = routeGridUploads(pendingPhotoUploads.filter { it.routeId == route.id }, route.photos),
            preparingUploads = emptyList(),
            deletingPhotoIds = deletingPhotoIds,
            authHeader = imageAuthHeader,
            onPhoto = onPhoto,
            onDeletePhoto = onDeletePhoto,
            onDeleteUpload = onDeleteUpload,
            onRetryUpload = onRetryUpload,
        )
    }
}

/** Uploads still to show beside the server's photos: not cancelled and not already among them. */
private fun routeGridUploads(uploads: List<PhotoUploadEntity>, photos: List<RoutePhotoDto>): List<PhotoUploadEntity> =
    uploads.filter { upload ->
        upload.status != PhotoUploadStatus.Cancelled.storageValue &&
            photos.none { it.clientRequestId == upload.clientRequestId }
    }

/**
 * The three kinds of grid tile; PhotoGrid lists them as preparing first, then local uploads, then
 * server photos.
 */
internal sealed class PhotoGridItem {
    data class Preparing(val preparation: PreparingPhotoUpload) : PhotoGridItem()
    data class Upload(val upload: PhotoUploadEntity) : PhotoGridItem()
    data class Server(val photo: RoutePhotoDto) : PhotoGridItem()
}

// Two tiles a row.
internal fun inlinePhotoGridRows(count: Int): Int = (count + 1) / 2

/** A queued photo opened full screen shows its local file. */
internal fun localUploadPreviewPhoto(upload: PhotoUploadEntity): RoutePhotoDto? {
    // Returns null when the local file no longer exists, so a missing file is never opened full
    // screen.
    val file = File(upload.localPath).takeIf { it.exists() } ?: return null
    // The id is the server's once known, else the client request id; the url is a file URI, which
    // photoRequest sends without an authorization header.
    return RoutePhotoDto(
        id = upload.serverPhotoId ?: upload.clientRequestId,
        routeId = upload.routeId,
        clientRequestId = upload.clientRequestId,
        source = upload.source,
        stage = upload.stage,
        mimeType = upload.mimeType,
        size = upload.size,
        url = Uri.fromFile(file).toString(),
        takenAt = upload.takenAt,
        latitude = upload.latitude,
        longitude = upload.longitude,
        locationAccuracyMeters = upload.locationAccuracyMeters,
        createdAt = null,
    )
}

/**
 * Photos being prepared, queued and on the server in one grid. A delete is asked about first in a
 * dialog, since a server photo is gone for the office too.
 */
@Composable
internal fun PhotoGrid(
    photos: List<RoutePhotoDto>,
    uploads: List<PhotoUploadEntity>,
    preparingUploads: List<PreparingPhotoUpload>,
    deletingPhotoIds: Set<String>,
    authHeader: String?,
    onPhoto: (RoutePhotoDto) -> Unit,
    onDeletePhoto: (RoutePhotoDto) -> Unit,
    onDeleteUpload: (PhotoUploadEntity) -> Unit,
    onRetryUpload: (PhotoUploadEntity) -> Unit,
) {
    // The delete the driver asked for, kept until they confirm or cancel; null means no dialog.
    val pendingDelete = remember { mutableStateOf<PhotoDeleteTarget?>(null) }
    // Preparing, queued and server photos in that order, so the newest local work comes first.
    val items = preparingUploads.map { PhotoGridItem.Preparing(it) } +
        uploads.map { PhotoGridItem.Upload(it) } +
        photos.map { PhotoGridItem.Server(it) }
    Column {
        // The grid content gets pendingDelete; the dialog below is the only place in this function
        // that calls onDeletePhoto or onDeleteUpload.
        PhotoGridContent(items.size, items, authHeader, deletingPhotoIds, onPhoto, false, onRetryUpload, pendingDelete)
    }
    // The dialog text differs for a server photo and a local upload. Confirming clears the target
    // before calling the delete callback, and cancelling or dismissing only clears it.
    pendingDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("Usunąć zdjęcie?") },
            text = {
                Text(
                    when (target) {
                        is PhotoDeleteTarget.Server -> "Zdjęcie zostanie usunięte z kursu na serwerze."
                        is PhotoDeleteTarget.Upload -> "Zdjęcie zostanie usunięte z telefonu i nie zostanie wysłane."
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    when (target) {
                        is PhotoDeleteTarget.Server -> onDeletePhoto(target.photo)
                        is PhotoDeleteTarget.Upload -> onDeleteUpload(target.upload)
                    }
                }) { Text("Usuń", color = TppTheme.colors.error) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("Anuluj") } },
        )
    }
}

/**
 * Placeholder box in the panel color with the text centered.
 */
@Composable
internal fun EmptyAttachmentsCard(modifier: Modifier) {
    Box(
        modifier.background(TppTheme.colors.panel, MaterialTheme.shapes.medium).padding(16.dp),
        contentAlignment = Alignment.Center,
    ) { Text("Brak zdjęć", color = TppTheme.colors.muted) }
}

/**
 * Plain text line used when a stage has no photos yet.
 */
@Composable
internal fun EmptyPhotoState() {
    Text("Nie dodano jeszcze zdjęć.", color = TppTheme.colors.muted)
}

/**
 * Square tile with a small spinner that holds a photo's place while it is being prepared.
 */
@Composable
internal fun PreparingPhotoTile(preparation: PreparingPhotoUpload, modifier: Modifier) {
    Column(
        modifier.aspectRatio(1f).background(TppTheme.colors.panel, MaterialTheme.shapes.medium),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Fixed 24 dp with a thin stroke so it fits inside a small tile.
        CircularProgressIndicator(Modifier.size(24.dp), color = TppTheme.colors.forest, strokeWidth = 2.dp)
        Text("Przygotowuję zdjęcie", color = TppTheme.colors.muted, modifier = Modifier.padding(8.dp))
    }
}

/**
 * The model is a File for a queued photo and an ImageRequest for a server photo; either way the
 * image is cropped to a square and a tap opens it.
 */
@Composable
private fun PhotoImage(model: Any, onClick: () -> Unit) {
    AsyncImage(
        model = model,
        contentDescription = "Zdjęcie",
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(TppTheme.colors.panel, MaterialTheme.shapes.medium)
            .clickable(onClick = onClick),
    )
}

/**
 * A queued photo: image from its local file, its status label, then retry and delete buttons as
 * its status allows.
 */
@Composable
internal fun PendingPhotoTile(
    photo: PhotoUploadEntity,
    deleting: Boolean,
    onOpen: (PhotoUploadEntity) -> Unit,
    onDelete: (PhotoUploadEntity) -> Unit,
    onRetry: (PhotoUploadEntity) -> Unit,
    readOnly: Boolean,
    modifier: Modifier,
) {
    // The local file is shown directly, without any request or header.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        PhotoImage(File(photo.localPath)) { onOpen(photo) }
        Text(photo.statusType.label, color = TppTheme.colors.muted, style = MaterialTheme.typography.labelMedium)
        // While a delete runs only "Usuwam…" is shown; readOnly hides both buttons.
        if (deleting) {
            Text("Usuwam…", color = TppTheme.colors.muted)
        } else if (!readOnly) {
            Row {
                // Only failed uploads whose local file still exists can be retried.
                if (canRetryPhotoUpload(photo.status, photo.lastError)) TextButton(onClick = { onRetry(photo) }) { Text("Ponów") }
                // Delete is offered when the upload can be dropped locally or is confirmed with a
                // server id. An upload that is still uploading or verifying with no server id
                // matches neither, so it has no delete button.
                if (canDiscardLocalPhotoUpload(photo.status, photo.serverPhotoId) ||
                    confirmedUploadServerPhotoId(photo.status, photo.serverPhotoId) != null
                ) {
                    TextButton(onClick = { onDelete(photo) }) { Text("Usuń", color = TppTheme.colors.error) }
                }
            }
        }
    }
}

/** Server photos are fetched with the session's authorization header. */
private fun photoRequest(context: Context, url: String, imageAuthHeader: String?): ImageRequest =
    ImageRequest.Builder(context).data(url).apply {
        // The header goes only to URLs starting with "http", which covers https too, so local file
        // URIs are loaded without it; with no header set, the request carries none.
        if (imageAuthHeader != null && url.startsWith("http")) addHeader("Authorization", imageAuthHeader)
    }.build()

@Composable
internal fun PhotoTile(
    photo: RoutePhotoDto,
    imageAuthHeader: String?,
    deleting: Boolean,
    onOpen: (RoutePhotoDto) -> Unit,
    onDelete: (RoutePhotoDto) -> Unit,
    readOnly: Boolean,
    modifier: Modifier,
) {
    // Needed to build the ImageRequest with the session header.
    val context = LocalContext.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A tap opens the photo through onOpen; the image is loaded with the session header when
        // there is one.
        PhotoImage(photoRequest(context, photo.url, imageAuthHeader)) { onOpen(photo) }
        // Stages are normalized first, so any stage other than loading and unloading shows the
        // general label.
        Text(
            when (normalizedRoutePhotoStage(photo.stage)) {
                "loading" -> "Załadunek"
                "unloading" -> "Rozładunek"
                else -> "Zdjęcie"
            },
            color = TppTheme.colors.muted,
            style = MaterialTheme.typography.labelMedium,
        )
        // As for queued photos, a running delete replaces the button with progress text.
        if (deleting) {
            Text("Usuwam…", color = TppTheme.colors.muted)
        } else if (!readOnly && photo.canDelete) {
            TextButton(onClick = { onDelete(photo) }) { Text("Usuń", color = TppTheme.colors.error) }
        }
    }
}

/** One photo over the whole screen. */
@Composable
internal fun PhotoScreen(state: DriverUiState, onBack: () -> Unit) {
    // Needed to build the image request with the session header.
    val context = LocalContext.current
    // Black background so the photo is framed alike whatever its aspect ratio.
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(color = Color.Black, contentColor = Color.White) { PhotoScreenBackButton(onBack) }
            Text("Zdjęcie", color = Color.White, fontWeight = FontWeight.Bold)
        }
        // With no selected photo only the header is drawn.
        state.selectedPhoto?.let { photo ->
            AsyncImage(
                model = photoRequest(context, photo.url, state.imageAuthHeader),
                contentDescription = "Zdjęcie kursu",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * A route stage: StartRoute and LoadingWeight are the loading stage, FinishRoute the unloading one.
 * Without a workflow the loading stage takes two screens when both photos and weight are asked
 * for: the photos first, then the weight with the submit.
 */
@Composable
internal fun RouteStageScreen(
    state: DriverUiState,
    screen: DriverScreen,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onSubmit: () -> Unit,
    onWeightChange: (String) -> Unit,
    onNotesChange: (String) -> Unit,
    onStepToggle: (String, Boolean) -> Unit,
    onUpload: (Uri, String, PhotoUploadMetadata, String, String?, String?) -> Unit,
    onPhoto: (RoutePhotoDto) -> Unit,
    onDeletePhoto: (RoutePhotoDto) -> Unit,
    onDeleteUpload: (PhotoUploadEntity) -> Unit,
    onRetryUpload: (PhotoUploadEntity) -> Unit,
) {
    // Without a displayed route nothing is drawn at all, not even the header.
    val route = state.displaySelectedRoute ?: return
    // Only FinishRoute is the unloading stage; StartRoute, LoadingWeight and any other screen
    // count as loading.
    val stage = if (screen == DriverScreen.FinishRoute) "unloading" else "loading"
    val context = LocalContext.current
    // Uploads are launched in this scope, which is tied to the screen's composition.
    val scope = rememberCoroutineScope()
    val workflow = state.routeWorkflow

    // Kept with rememberSaveable so they outlive recreation of the activity while the camera app,
    // a picker or the permission dialog is in front.
    val cameraAttachmentTarget = rememberSaveable { mutableStateOf<RouteWorkflowAttachmentTarget?>(null) }
    val pickerAttachmentTarget = rememberSaveable { mutableStateOf<RouteWorkflowAttachmentTarget?>(null) }
    // The uri the camera writes into; the camera result callback reads it back from here.
    val cameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // Which camera flow to run once the permission request returns.
    val pendingCameraMode = rememberSaveable { mutableStateOf<RouteStageCameraMode?>(null) }
    // Not saved across recreation; refilled by prepareSinglePhotoMetadata before each single shot.
    val singlePhotoLocationMetadata = remember { mutableStateOf(PhotoUploadMetadata()) }
    // Raised by one before each single-photo metadata load; the load gets both the number it
    // started with and this live counter.
    val metadataGeneration = remember { mutableStateOf(0L) }
    // Set while the several-photos camera runs: each saved picture opens the camera again.
    val multiplePhotoLocationMetadata = remember { mutableStateOf<PhotoUploadMetadata?>(null) }
    // Each increment restarts the LaunchedEffect below, which opens the camera for the next shot
    // of a series.
    var multiplePhotoShot by remember { mutableIntStateOf(0) }
    // Set by the notes field while dictation listens; it replaces the submit blocker so the note
    // is not sent half dictated.
    val voiceDictationActive = remember { mutableStateOf(false) }
    // Adds the stage to every upload, so the upload helpers only pass the uri, source, metadata,
    // step id and document id.
    val stageUpload: suspend (Uri, String, PhotoUploadMetadata, String?, String?) -> Unit =
        { uri, source, metadata, stepId, documentId -> onUpload(uri, source, metadata, stage, stepId, documentId) }

    // Starts the location metadata load for one photo without waiting for it, so the load runs
    // while the camera is open.
    val prepareSinglePhotoMetadata: () -> Job = {
        val generation = metadataGeneration.value + 1
        metadataGeneration.value = generation
        scope.launch { loadCameraMetadata(context, generation, metadataGeneration, singlePhotoLocationMetadata) }
    }
    // After routeStageOpenMultiplePhotoCamera returns, the increment restarts the effect, which
    // only opens the camera when multiplePhotoLocationMetadata is non-null.
    val openMultiplePhotoCamera: () -> Job = {
        scope.launch {
            routeStageOpenMultiplePhotoCamera(context, multiplePhotoLocationMetadata)
            multiplePhotoShot++
        }
    }
    // Handles every camera result, for single shots and for series alike.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = cameraUri.value
        // Read before any change below, so this shot is still treated as part of the series even
        // if the series ends now.
        val multiple = multiplePhotoLocationMetadata.value
        // A cancelled or failed shot uploads nothing.
        if (saved && uri != null) {
            scope.launch {
                if (multiple != null) {
                    // Series shots go straight to the stage with no workflow step or document,
                    // each copying the shared metadata with the current instant as its first
                    // property.
                    stageUpload(uri, "camera", multiple.copy(Instant.now().toString()), null, null)
                } else {
                    // Single shots go through routeStageCameraUpload with the attachment target
                    // chosen before the camera opened.
                    routeStageCameraUpload(stageUpload, uri, cameraAttachmentTarget.value, singlePhotoLocationMetadata)
                }
            }
        }
        // In a series, a saved shot opens the camera again; a cancel clears the metadata and ends
        // the series. Three photos and then a back press give three uploads, three increments, and
        // an effect that then returns early.
        if (multiple != null) {
            if (saved) multiplePhotoShot++ else multiplePhotoLocationMetadata.value = null
        }
    }
    // Keyed on the counter, so it runs again after each increment and never for a value it has
    // already handled.
    LaunchedEffect(multiplePhotoShot) {
        // Nothing happens on first composition, where the counter is 0, or once the series has
        // ended.
        if (multiplePhotoShot == 0 || multiplePhotoLocationMetadata.value == null) return@LaunchedEffect
        // The new uri is stored before the launch because the result callback reads it from
        // cameraUri.
        val uri = createCameraUri(context)
        cameraUri.value = uri
        cameraLauncher.launch(uri)
    }
    // The granted map is ignored; the permissions are checked again through
    // cameraCapturePermissions, which also takes the precise-location setting into account.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        val mode = pendingCameraMode.value
        // Cleared before the check so a later permission result cannot start a camera flow that is
        // no longer wanted.
        pendingCameraMode.value = null
        // If anything is still missing, no camera is opened.
        if (cameraCapturePermissions(context, state.requirePreciseLocationForPhotos).isNotEmpty()) return@rememberLauncherForActivityResult
        when (mode) {
            // A single shot needs the uri set before the request; the metadata load starts just
            // before the camera opens.
            RouteStageCameraMode.Single -> cameraUri.value?.let { uri ->
                prepareSinglePhotoMetadata()
                cameraLauncher.launch(uri)
            }
            // A series starts the same way as from the button.
            RouteStageCameraMode.Multiple -> openMultiplePhotoCamera()
            // A result with no pending mode does nothing.
            null -> Unit
        }
    }
    // A null uri means the picker was closed without a choice; the target is read when the result
    // arrives.
    val pickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { routeStagePickerUpload(stageUpload, uri, pickerAttachmentTarget.value) }
    }
    // Same as the gallery, through the document picker.
    val filePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { routeStageFilePickerUpload(stageUpload, uri, pickerAttachmentTarget.value) }
    }

    // Server photos of this stage only, matched after stage normalization.
    val stagePhotos = routePhotosForStage(route.photos, stage)
    // This route's uploads of this stage, without cancelled ones and without those whose client
    // request id already appears among the stage's server photos.
    val stageUploads = routeGridUploads(
        state.photoUploads.filter { it.routeId == route.id && normalizedRoutePhotoStage(it.stage) == stage },
        stagePhotos,
    )
    // Drops permanently failed uploads too; these are what the blockers and the attachment count
    // use.
    val usableStageUploads = routeStageUsableUploads(stageUploads)
    // Matched on the exact stage string, without normalization.
    val stagePreparations = state.preparingPhotoUploads.filter { it.routeId == route.id && it.stage == stage }
    // Each stage has its own weight and photo requirement.
    val weightRequirement = if (stage == "loading") state.loadingWeightRequirement else state.unloadingWeightRequirement
    val photoRequirement = if (stage == "loading") state.loadingPhotoRequirement else state.unloadingPhotoRequirement
    val weightVisible = routeStageRequirementIsVisible(weightRequirement)
    // Without a workflow the start screen only collects photos when the weight has its own screen.
    val photosOnly = screen == DriverScreen.StartRoute && workflow == null && weightVisible
    // The weight screen always shows the field; with a workflow, the field is shown only if the
    // stage has a weight step.
    val showWeightInput = when {
        screen == DriverScreen.LoadingWeight -> true
        workflow != null -> routeWorkflowSteps(workflow, stage).any { it.type == RouteWorkflowStepType.Weight }
        else -> weightVisible && !photosOnly
    }
    // Photo buttons and the grid are hidden on the weight screen and when the stage's photo
    // requirement is Disabled.
    val showPhotoActions = screen != DriverScreen.LoadingWeight && routeStageRequirementIsVisible(photoRequirement)
    // With a workflow its steps decide. Without one, loading with weight and photos Required
    // splits into two checks: StartRoute checks only the photos and its button goes to onNext;
    // LoadingWeight checks the weight first, then the photos again from the same counts.
    val blocker = when {
        workflow != null -> routeWorkflowSubmitBlocker(
            workflow, stage, state.routeStageCompletedStepIds, state.routeStageWeightText, stagePhotos, usableStageUploads,
        )
        // The photos-only screen looks at photos alone, so an empty weight cannot block moving on
        // to the weight screen.
        photosOnly -> loadingPhotosSubmitBlocker(stagePhotos.size, usableStageUploads.size, photoRequirement)
        // The loading check checks the weight with photos as Optional, then the photos with the
        // loading wording.
        stage == "loading" -> loadingWeightSubmitBlocker(
            state.routeStageWeightText, stagePhotos.size, usableStageUploads.size, weightRequirement, photoRequirement,
        )
        else -> routeStageSubmitBlocker(state.routeStageWeightText, stagePhotos.size, usableStageUploads.size, weightRequirement, photoRequirement)
    }
    // A note still being dictated would be lost by the submit.
    val effectiveSubmitBlocker = if (voiceDictationActive.value) "Zakończ dyktowanie, aby zapisać uwagę." else blocker
    // Checks the weight only after something is typed: one photo and Optional photos are passed so
    // the photo check cannot fire. "0" gives the positive-number message, while an empty field
    // gives null and stays unmarked.
    val weightBlocker = state.routeStageWeightText.takeIf { it.isNotBlank() }
        ?.let { routeStageSubmitBlocker(it, 1, 0, weightRequirement, RouteStageRequirement.Optional) }

    // All computed values go to RouteStageScreenBoxContent, which draws the screen.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        RouteStageScreenBoxContent(
            scope = this,
            onBack = onBack,
            title = when (screen) {
                // Titles follow the screen, so StartRoute and FinishRoute both use their stage
                // names.
                DriverScreen.LoadingWeight -> "Tonaż załadunku"
                DriverScreen.FinishRoute -> "Rozładunek"
                else -> "Załadunek"
            },
            submitLabel = when {
                // On the photos-only screen the submit moves on to the weight instead of sending.
                photosOnly -> "Dalej: tonaż"
                // The loading submit starts the route, which is why its label names the route
                // start.
                stage == "loading" -> "Rozpocznij kurs"
                else -> "Zakończ rozładunek"
            },
            effectiveSubmitBlocker = effectiveSubmitBlocker,
            onSubmit = if (photosOnly) onNext else onSubmit,
            route = route,
            state = state,
            stage = stage,
            stagePhotos = stagePhotos,
            usableStageUploads = usableStageUploads,
            stagePreparations = stagePreparations,
            onStepToggle = onStepToggle,
            cameraAttachmentTarget = cameraAttachmentTarget,
            context = context,
            cameraUri = cameraUri,
            pendingCameraMode = pendingCameraMode,
            prepareSinglePhotoMetadata = prepareSinglePhotoMetadata,
            cameraLauncher = cameraLauncher,
            cameraPermissionLauncher = cameraPermissionLauncher,
            pickerAttachmentTarget = pickerAttachmentTarget,
            pickerLauncher = pickerLauncher,
            filePickerLauncher = filePickerLauncher,
            showWeightInput = showWeightInput,
            weightRequirement = weightRequirement,
            attachmentCount = stagePhotos.size + usableStageUploads.size,
            photoRequirement = photoRequirement,
            weightBlocker = weightBlocker,
            onWeightChange = onWeightChange,
            weightLabel = if (stage == "loading") "Tonaż załadunku (t)" else "Tonaż rozładunku (t)",
            showNotesInput = !photosOnly,
            onNotesChange = onNotesChange,
            voiceDictationActive = voiceDictationActive,
            showPhotoActions = showPhotoActions,
            openMultiplePhotoCamera = openMultiplePhotoCamera,
            showPhotoGrid = showPhotoActions,
            cargoStagePhotos = stagePhotos.filter { it.workflowDocumentId.isNullOrBlank() },
            stageUploads = stageUploads,
            cargoStagePreparations = stagePreparations.filter { it.workflowDocumentId.isNullOrBlank() },
            onPhoto = onPhoto,
            onDeletePhoto = onDeletePhoto,
            onDeleteUpload = onDeleteUpload,
            onRetryUpload = onRetryUpload,
        )
    }
}

/**
 * Bottom bar of a stage: the blocker's text above the button, and the button disabled while there
 * is any blocker.
 */
@Composable
internal fun RouteStageSubmitBar(submitLabel: String, blocker: String?, onSubmit: () -> Unit) {
    Surface(color = TppTheme.colors.card) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            blocker?.let { Text(it, color = TppTheme.colors.error) }
            Button(
                onClick = onSubmit,
                enabled = blocker == null,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) { Text(submitLabel) }
        }
    }
}

/**
 * Decimal keyboard; the field turns red and shows the message whenever weightBlocker is set.
 */
@Composable
internal fun RouteStageWeightItem(state: DriverUiState, weightBlocker: String?, onWeightChange: (String) -> Unit, weightLabel: String) {
    // Keeps the raw text; parsing happens only in the blockers and the steps card.
    OutlinedTextField(
        value = state.routeStageWeightText,
        onValueChange = onWeightChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(weightLabel) },
        isError = weightBlocker != null,
        supportingText = weightBlocker?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}

/**
 * Notes field with dictation, whose listening state is forwarded to the screen's
 * voiceDictationActive.
 */
@Composable
internal fun RouteStageNotesItem(
    state: DriverUiState,
    onNotesChange: (String) -> Unit,
    stage: String,
    voiceDictationActiveState: MutableState<Boolean>,
) {
    // Disabled while state.loading is true; the stage label only changes the wording.
    VoiceNotesField(
        value = state.routeStageNotesText,
        onValueChange = onNotesChange,
        stageLabel = if (stage == "loading") "załadunku" else "rozładunku",
        enabled = !state.loading,
        onListeningChanged = { voiceDictationActiveState.value = it },
    )
}

/**
 * Short route header for the stage screens: relation, then contract code and contractor.
 */
@Composable
internal fun RouteStageSummaryCard(route: DriverRouteDto) {
    SectionCard {
        Text(route.relationLabel, color = TppTheme.colors.ink, fontWeight = FontWeight.Bold)
        Text(listOfNotNull(route.contractCode, route.contractorName).joinToString(" · "), color = TppTheme.colors.muted)
    }
}

/**
 * The stage's workflow steps: a tick for a confirmation, the typed weight for a weight step, and
 * for a photo step an attach row per document (the step itself, with an empty document id, when it
 * lists none).
 */
@Composable
internal fun RouteWorkflowStepsCard(
    steps: List<DriverRouteWorkflowStepDto>,
    completedStepIds: Set<String>,
    weightText: String,
    stagePhotos: List<RoutePhotoDto>,
    usableStageUploads: List<PhotoUploadEntity>,
    stagePreparations: List<PreparingPhotoUpload>,
    onStepToggle: (String, Boolean) -> Unit,
    onCameraAttach: (String, String) -> Unit,
    onPickerAttach: (String, String) -> Unit,
    onFileAttach: (String, String) -> Unit,
) {
    // Draws every step, optional ones included, marked as required or optional.
    SectionCard {
        SectionTitle("Kroki")
        steps.forEach { step ->
            val required = if (routeStageRequirementIsRequired(step.requirement)) "wymagane" else "opcjonalne"
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                when (step.type) {
                    // A weight step only reports what the field below holds; it has no input of
                    // its own.
                    RouteWorkflowStepType.Weight -> {
                        Text("${step.title} ($required)", color = TppTheme.colors.ink, fontWeight = FontWeight.SemiBold)
                        // Shows the parsed value, so "24,5" shows as 24.5 t and unreadable text
                        // asks for a weight.
                        Text(
                            parseRouteWeightTons(weightText)?.let { "Wpisano: $it t" } ?: "Wpisz tonaż poniżej.",
                            color = TppTheme.colors.muted,
                        )
                    }
                    RouteWorkflowStepType.Photos -> {
                        Text("${step.title} ($required)", color = TppTheme.colors.ink, fontWeight = FontWeight.SemiBold)
                        // A step without documents gets one row for itself with an empty document
                        // id, which the counts below use to match by step id instead.
                        val documents = step.documents.map { it.id to it.label }.ifEmpty { listOf("" to step.title) }
                        documents.forEach { (documentId, label) ->
                            val count = if (documentId.isEmpty()) {
                                stagePhotos.count { it.workflowStepId == step.id } +
                                    usableStageUploads.count { it.workflowStepId == step.id } +
                                    stagePreparations.count { it.workflowStepId == step.id }
                            } else {
                                stagePhotos.count { it.workflowDocumentId == documentId } +
                                    usableStageUploads.count { it.workflowDocumentId == documentId } +
                                    stagePreparations.count { it.workflowDocumentId == documentId }
                            }
                            Text("$label: $count", color = TppTheme.colors.muted)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Each source gets the step id and document id, the document id
                                // being empty for a step without documents.
                                TextButton(onClick = { onCameraAttach(step.id, documentId) }) { Text("Aparat") }
                                TextButton(onClick = { onPickerAttach(step.id, documentId) }) { Text("Galeria") }
                                TextButton(onClick = { onFileAttach(step.id, documentId) }) { Text("Plik") }
                            }
                        }
                    }
                    else -> Row(
                        modifier = Modifier.fillMaxWidth().toggleable(
                            value = step.id in completedStepIds,
                            role = Role.Checkbox,
                            onValueChange = { onStepToggle(step.id, it) },
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onCheckedChange is null so the row's toggleable handles the tap, giving
                        // one event per tap and a larger touch area.
                        Checkbox(checked = step.id in completedStepIds, onCheckedChange = null)
                        Text("${step.title} ($required)", color = TppTheme.colors.ink, fontWeight = FontWeight.SemiBold)
                    }
                }
                // Blank descriptions are skipped.
                if (step.description.isNotBlank()) Text(step.description, color = TppTheme.colors.muted)
            }
        }
    }
}

/**
 * Pre-submit checklist: a null weightPassed hides the weight line, and Disabled requirements hide
 * their lines.
 */
@Composable
internal fun RouteStageChecklist(weightPassed: Boolean?, photoCount: Int, photoLabel: String, weightRequirement: String, photoRequirement: String) {
    SectionCard {
        SectionTitle("Przed wysłaniem")
        if (weightPassed != null && routeStageRequirementIsVisible(weightRequirement)) {
            Text((if (weightPassed) "✓ " else "• ") + "Tonaż", color = TppTheme.colors.ink)
        }
        if (routeStageRequirementIsVisible(photoRequirement)) {
            // A line is ticked when there is at least one photo or photos are not required;
            // Optional with 0 photos shows "✓ … (0)".
            val done = photoCount > 0 || !routeStageRequirementIsRequired(photoRequirement)
            Text((if (done) "✓ " else "• ") + "$photoLabel ($photoCount)", color = TppTheme.colors.ink)
        }
    }
}

/**
 * Two camera buttons: a single shot, or a series that reopens the camera after each saved photo.
 */
@Composable
internal fun RouteStageCameraActions(onSinglePhotoCamera: () -> Unit, onMultiplePhotosCamera: () -> Unit) {
    CargoActionButton("Zrób zdjęcie", Icons.Outlined.CameraAlt, TppTheme.colors.forest, onSinglePhotoCamera)
    CargoActionButton("Zrób kilka zdjęć", Icons.Outlined.PhotoLibrary, TppTheme.colors.forest, onMultiplePhotosCamera)
}

/**
 * Full-width outlined button with a tinted icon and bold text, at least 52 dp tall.
 */
@Composable
internal fun CargoActionButton(text: String, icon: ImageVector, tint: Color, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
        Icon(icon, contentDescription = null, tint = tint)
        Text(text, modifier = Modifier.padding(start = 10.dp), fontWeight = FontWeight.Bold)
    }
}

/**
 * Polish dictation over the platform recognizer. A result is joined to the note the dictation
 * started from; errors are told in the driver's words.
 */
internal class AndroidLiveVoiceDictation(private val context: Context) {
    /**
     * Created on the first start and reused until destroy.
     */
    private var recognizer: SpeechRecognizer? = null

    /**
     * The note passed in is the one dictation started from; results are merged with it, not with
     * edits made while listening.
     */
    fun start(text: String, onText: (String) -> Unit, onState: (VoiceDictationUiState) -> Unit) {
        // Created lazily, so there is no recognizer until the driver first dictates.
        val recognizer = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also { recognizer = it }
        // Replaces the listener on each start, so only the latest start's callbacks run.
        recognizer.setRecognitionListener(object : RecognitionListener {
            // Repeats the listening state that start reports on its own.
            override fun onReadyForSpeech(params: Bundle?) = onState(VoiceDictationUiState(isListening = true, message = "Słucham…"))
            // Only the ready, error and result callbacks report anything; the rest ignore their
            // events.
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onPartialResults(partialResults: Bundle?) = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
            // The platform error code is mapped to a message for the driver and reported with
            // isError set.
            override fun onError(error: Int) =
                onState(VoiceDictationUiState(message = speechRecognitionErrorMessage(error), isError = true))
            override fun onResults(results: Bundle?) {
                // Only the best match is used; missing results give an empty string to merge.
                val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                // The merged note goes back through onText, which replaces the field's whole
                // value.
                onText(mergeDictationText(text, heard))
                onState(VoiceDictationUiState(message = "Dodano podyktowany tekst."))
            }
        })
        // Free-form model with Polish as the language.
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pl-PL"),
        )
        // Reports listening at once, before the recognizer says it is ready.
        onState(VoiceDictationUiState(isListening = true, message = "Słucham…"))
    }

    /**
     * Asks the recognizer to stop listening; a result can still arrive afterwards through
     * onResults.
     */
    fun stop() {
        recognizer?.stopListening()
    }

    /**
     * Releases the recognizer and forgets it, so a later start creates a new one.
     */
    fun destroy() {
        recognizer?.destroy()
        recognizer = null
    }
}
