package pl.lorveno.kierowca.ui

import java.time.LocalDate
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.DriverRouteWorkflowDto
import pl.lorveno.kierowca.data.model.DriverRouteWorkflowStepDto
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.model.driverLifecycleStatus
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity
import pl.lorveno.kierowca.data.upload.PhotoUploadStatus
import pl.lorveno.kierowca.data.upload.RouteActionEntity
import pl.lorveno.kierowca.data.upload.RouteActionStatus
import pl.lorveno.kierowca.data.upload.RouteActionType

/**
 * An unknown or missing mode from the server counts as Optional, the same as DriverUiState's
 * default.
 */
fun normalizeRouteLocationMode(value: String?): String =
    when (value?.trim()?.lowercase()) {
        RouteLocationMode.Disabled -> RouteLocationMode.Disabled
        RouteLocationMode.Required -> RouteLocationMode.Required
        else -> RouteLocationMode.Optional
    }

/**
 * An unknown or missing requirement counts as Required, the same as DriverUiState's defaults.
 */
fun normalizeRouteStageRequirement(value: String?): String =
    when (value?.trim()?.lowercase()) {
        RouteStageRequirement.Disabled -> RouteStageRequirement.Disabled
        RouteStageRequirement.Optional -> RouteStageRequirement.Optional
        else -> RouteStageRequirement.Required
    }

// Only Disabled hides the input; Optional is shown but may stay empty.
fun routeStageRequirementIsVisible(requirement: String): Boolean =
    requirement != RouteStageRequirement.Disabled

fun routeStageRequirementIsRequired(requirement: String): Boolean =
    requirement == RouteStageRequirement.Required

/**
 * Disabled never tracks. Required tracks whenever the permission is granted, whatever the
 * driver's switch says; Optional also needs the switch on.
 */
fun shouldTrackRouteLocation(
    mode: String,
    routeLocationEnabled: Boolean,
    hasLocationPermission: Boolean,
): Boolean =
    when (mode) {
        RouteLocationMode.Disabled -> false
        RouteLocationMode.Required -> hasLocationPermission
        else -> routeLocationEnabled && hasLocationPermission
    }

// Only the Required mode blocks the start of a route until location is granted.
fun routeStartRequiresLocationPermission(mode: String, hasLocationPermission: Boolean): Boolean =
    mode == RouteLocationMode.Required && !hasLocationPermission

/**
 * A route runs from its loading day to its unloading day, both inclusive. A day that cannot be
 * read does not block the driver; the server still checks the action.
 */
fun routeIsActiveToday(route: DriverRouteDto, date: String): Boolean {
    val day = date.toLocalDateOrNull() ?: return true
    val loadingDay = route.loadingDay() ?: return true
    val unloadingDay = maxOf(route.unloadingDay() ?: loadingDay, loadingDay)
    return !day.isBefore(loadingDay) && !day.isAfter(unloadingDay)
}

fun canStartRouteFromDriverApp(route: DriverRouteDto, date: String): Boolean =
    routeIsActiveToday(route, date)

// Unloading opens on the day of the scheduled unloading.
fun canFinishRouteFromDriverApp(route: DriverRouteDto, date: String): Boolean {
    val day = date.toLocalDateOrNull() ?: return true
    val unloadingDay = route.unloadingDay() ?: return true
    return !day.isBefore(unloadingDay)
}

fun DriverRouteDto.canCompleteRouteFromDriverApp(date: String): Boolean =
    canFinishRouteFromDriverApp(this, date)

/**
 * After a server refresh a stage screen the route has already passed falls back to the detail, so
 * the driver does not submit the same stage twice.
 */
fun routeScreenAfterServerRefresh(screen: DriverScreen, route: DriverRouteDto): DriverScreen {
    val status = route.driverLifecycleStatus()
    return when {
        (screen == DriverScreen.StartRoute || screen == DriverScreen.LoadingWeight) &&
            (status == "W TRAKCIE" || status == "ZAKOŃCZONA") -> DriverScreen.Detail
        screen == DriverScreen.FinishRoute && status == "ZAKOŃCZONA" -> DriverScreen.Detail
        else -> screen
    }
}

// A hint without a date concerns every day.
fun shouldShowRouteDayLiveUpdate(selectedDate: String, hintDate: String?): Boolean =
    hintDate == null || hintDate == selectedDate

// Position of the route on the selected day; routes without one go last.
fun routeDayOrdering(route: DriverRouteDto, selectedDate: String): Int =
    route.dayOrderings?.get(selectedDate) ?: route.ordering ?: Int.MAX_VALUE

/**
 * Stages other than loading and unloading count as "other", RoutePhotoDto's default.
 */
fun normalizedRoutePhotoStage(stage: String?): String =
    when (stage?.trim()?.lowercase()) {
        "loading" -> "loading"
        "unloading" -> "unloading"
        else -> "other"
    }

fun routePhotosForStage(photos: List<RoutePhotoDto>, stage: String): List<RoutePhotoDto> {
    val wanted = normalizedRoutePhotoStage(stage)
    return photos.filter { normalizedRoutePhotoStage(it.stage) == wanted }
}

/**
 * Uploads that still reach the server count toward a stage; cancelled and permanently failed
 * ones do not.
 */
fun routeStageUsableUploads(uploads: List<PhotoUploadEntity>): List<PhotoUploadEntity> =
    uploads.filter {
        it.statusType != PhotoUploadStatus.Cancelled && it.statusType != PhotoUploadStatus.FailedPermanent
    }

// The server id counts only once the upload is confirmed.
fun confirmedUploadServerPhotoId(status: String, serverPhotoId: String?): String? =
    serverPhotoId?.takeIf { status == PhotoUploadStatus.Confirmed.storageValue && it.isNotBlank() }

/**
 * A local upload can be dropped while it is not on its way to the server: waiting, failed or
 * cancelled. One being sent or verified is left alone.
 */
fun canDiscardLocalPhotoUpload(status: String, serverPhotoId: String?): Boolean =
    serverPhotoId.isNullOrBlank() && status in setOf(
        PhotoUploadStatus.Pending.storageValue,
        PhotoUploadStatus.FailedRetryable.storageValue,
        PhotoUploadStatus.FailedPermanent.storageValue,
        PhotoUploadStatus.Cancelled.storageValue,
    )

/**
 * Accepts a comma or a dot as decimal separator, so "24,5" gives 24.5. Blank, unreadable or
 * non-positive text gives null.
 */
fun parseRouteWeightTons(text: String): Double? =
    text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }

/**
 * Runs on every keystroke, so only the start is trimmed: a trailing space must stay for the next
 * word. Windows line ends become "\n".
 */
fun normalizeRouteStageNotes(text: String): String =
    text.replace("\r\n", "\n").trimStart()

/**
 * The weight is checked before the photos. A visible weight must be readable when typed, and a
 * required one must be typed.
 */
fun routeStageSubmitBlocker(
    weightText: String,
    serverPhotoCount: Int,
    queuedPhotoCount: Int,
    weightRequirement: String,
    photoRequirement: String,
): String? {
    val weight = parseRouteWeightTons(weightText)
    if (routeStageRequirementIsRequired(weightRequirement) && weightText.isBlank()) {
        return "Wpisz tonaż."
    }
    if (routeStageRequirementIsVisible(weightRequirement) && weightText.isNotBlank() && weight == null) {
        return "Tonaż musi być liczbą większą od zera, np. 24,5."
    }
    if (routeStageRequirementIsRequired(photoRequirement) && serverPhotoCount + queuedPhotoCount == 0) {
        return "Dodaj co najmniej jedno zdjęcie."
    }
    return null
}

// Photos already on the route and uploads still on their way both count.
fun loadingPhotosSubmitBlocker(submittedPhotos: Int, readyUploads: Int, loadingRequirement: String): String? =
    if (routeStageRequirementIsRequired(loadingRequirement) && submittedPhotos + readyUploads == 0) {
        "Dodaj co najmniej jedno zdjęcie załadunku."
    } else {
        null
    }

// The loading stage checks the weight like any stage, then the photos with the loading wording.
fun loadingWeightSubmitBlocker(
    weightText: String,
    serverPhotoCount: Int,
    queuedPhotoCount: Int,
    weightRequirement: String,
    photoRequirement: String,
): String? =
    routeStageSubmitBlocker(weightText, serverPhotoCount, queuedPhotoCount, weightRequirement, RouteStageRequirement.Optional)
        ?: loadingPhotosSubmitBlocker(serverPhotoCount, queuedPhotoCount, photoRequirement)

fun routeWorkflowSteps(workflow: DriverRouteWorkflowDto?, stage: String): List<DriverRouteWorkflowStepDto> =
    when (normalizedRoutePhotoStage(stage)) {
        "loading" -> workflow?.loading?.steps
        "unloading" -> workflow?.unloading?.steps
        else -> null
    }.orEmpty()

/**
 * The first required step of the stage that is not done blocks the submit. A weight step needs a
 * readable weight, a photo step an attachment for each required document (or for the step when
 * it lists none), and any other step the driver's tick.
 */
fun routeWorkflowSubmitBlocker(
    workflow: DriverRouteWorkflowDto,
    stage: String,
    completedStepIds: Set<String>,
    weightText: String,
    uiPhotos: List<RoutePhotoDto>,
    uploads: List<PhotoUploadEntity>,
): String? {
    routeWorkflowSteps(workflow, stage)
        .filter { routeStageRequirementIsRequired(it.requirement) }
        .forEach { step ->
            val done = when (step.type) {
                RouteWorkflowStepType.Weight -> parseRouteWeightTons(weightText) != null
                RouteWorkflowStepType.Photos -> {
                    val requiredDocuments = step.documents.filter { routeStageRequirementIsRequired(it.requirement) }
                    if (requiredDocuments.isEmpty()) {
                        uiPhotos.any { it.workflowStepId == step.id } || uploads.any { it.workflowStepId == step.id }
                    } else {
                        requiredDocuments.all { document ->
                            uiPhotos.any { it.workflowDocumentId == document.id } ||
                                uploads.any { it.workflowDocumentId == document.id }
                        }
                    }
                }
                else -> step.id in completedStepIds
            }
            if (!done) return "Uzupełnij krok „${step.title}”."
        }
    return null
}

/**
 * Start and finish actions still on their way to the server are laid over the server's route, in
 * the order they were taken, so the list shows what the driver did before the server confirms it.
 * Failed and confirmed actions leave the server's route as it is.
 */
fun projectDriverRoute(route: DriverRouteDto, actions: List<RouteActionEntity>): ProjectedDriverRoute {
    val routeActions = actions.filter { it.routeId == route.id }
    val inFlight = routeActions.filter {
        it.status in setOf(
            RouteActionStatus.Pending,
            RouteActionStatus.WaitingForPhotos,
            RouteActionStatus.Syncing,
            RouteActionStatus.FailedRetryable,
        )
    }
    val projected = inFlight.fold(route) { current, action ->
        when (action.action) {
            RouteActionType.Start -> current.copy(
                driverStatus = "W TRAKCIE",
                loadingWeight = action.weight ?: current.loadingWeight,
                loadingNotes = action.notes ?: current.loadingNotes,
            )
            RouteActionType.Finish -> current.copy(
                driverStatus = "ZAKOŃCZONA",
                unloadingWeight = action.weight ?: current.unloadingWeight,
                unloadingNotes = action.notes ?: current.unloadingNotes,
            )
            else -> current
        }
    }
    return ProjectedDriverRoute(
        route = projected,
        visibleActions = routeActions,
        loadingWeightPending = inFlight.any { it.action == RouteActionType.Start && it.weight != null },
        unloadingWeightPending = inFlight.any { it.action == RouteActionType.Finish && it.weight != null },
    )
}

fun projectDriverRoutes(routes: List<DriverRouteDto>, actions: List<RouteActionEntity>): List<DriverRouteDto> =
    routes.map { projectDriverRoute(it, actions).route }

// routeDate, else the date part of startsAt.
private fun DriverRouteDto.loadingDay(): LocalDate? =
    routeDate.toLocalDateOrNull() ?: startsAt.take(10).toLocalDateOrNull()

private fun DriverRouteDto.unloadingDay(): LocalDate? =
    unloadingDate.toLocalDateOrNull() ?: loadingDay()

private fun String?.toLocalDateOrNull(): LocalDate? =
    this?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
