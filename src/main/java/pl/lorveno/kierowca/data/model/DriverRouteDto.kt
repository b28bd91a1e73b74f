/*
 * A single route record: its id, start time, origin, destination, contractor, status and label
 * strings are required, while dates, weights, navigation points, photos and completion data are
 * optional and default to null or empty.
 */
package pl.lorveno.kierowca.data.model

/**
 * Dates and times are kept as raw strings. contractName, contractCode, distanceKm, notes and truck
 * may be null but have no default, so every caller must pass them. dayOrderings defaults to an
 * empty map yet can still be set to null, so readers must handle both.
 */
data class DriverRouteDto(
    val id: String,
    val routeDate: String? = null,
    val unloadingDate: String? = null,
    val ordering: Int? = null,
    val dayOrderings: Map<String, Int>? = emptyMap(),
    val startsAt: String,
    val originName: String,
    val destinationName: String,
    val contractorName: String,
    val contractName: String?,
    val contractCode: String?,
    val relationLabel: String,
    val status: String,
    val driverStatus: String? = null,
    val operationalStatus: String? = null,
    val loadingWeight: Double? = null,
    val loadingNotes: String? = null,
    val unloadingWeight: Double? = null,
    val unloadingNotes: String? = null,
    val trackingStatus: String? = null,
    val arrivedAt: String? = null,
    val distanceKm: Double?,
    val notes: String?,
    val truck: TruckDto?,
    val completedAt: String? = null,
    val operationalCompletedAt: String? = null,
    val completedByDriver: DriverDto? = null,
    val originNavigation: NavigationPointDto? = null,
    val destinationNavigation: NavigationPointDto? = null,
    val photos: List<RoutePhotoDto> = emptyList(),
    val photosByStage: RoutePhotosByStageDto? = null,
)
