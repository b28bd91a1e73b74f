package pl.lorveno.kierowca.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.BuildConfig
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.PhotoUploadMetadata
import pl.lorveno.kierowca.data.model.DriverDailyReminderDto
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.sync.DriverSyncRepository
import pl.lorveno.kierowca.data.upload.DispatchSheetUploadOutbox
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity
import pl.lorveno.kierowca.data.upload.PhotoUploadOutbox

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val store = DriverTokenStore(application)
    private val cache = DriverCacheStore(application)
    internal val repository = DriverRepository(BuildConfig.API_BASE_URL, store)
    private val photoUploadOutbox = PhotoUploadOutbox(application, repository)
    private val dispatchSheetUploadOutbox = DispatchSheetUploadOutbox(application, repository)
    internal val syncRepository = DriverSyncRepository(store, cache, repository)
    private val routeStateStore = DriverRouteStateStore(application)
    private val appPrefs = application.getSharedPreferences("driver_app_state", Context.MODE_PRIVATE)
    private val connectionMonitor = DriverConnectionMonitor(application)

    /**
     * Initial online and logged-in flags come from the monitor and token store, so the first frame
     * needs no network call.
     */
    internal val _state = MutableStateFlow(DriverUiState(isOnline = connectionMonitor.isOnline(), isLoggedIn = store.isLoggedIn))
    val state: StateFlow<DriverUiState> = _state.asStateFlow()

    init {
        // Only the monitor callback changes isOnline later, so whenOnline and deletePhoto check a
        // value it keeps current.
        connectionMonitor.start { online -> _state.update { it.copy(isOnline = online) } }
        if (store.isLoggedIn) {
            loadInitial()
        }
    }

    private fun loadInitial() {
        viewModelScope.launch {
            try {
                // Bootstrap and routes run first with the loading indicator. The week and day
                // refreshes run quietly after them, and only the day refresh connects the outbox.
                refreshBootstrap(showLoading = true)
                refreshRoutesIncludeActive(showLoading = true)
                refreshMyWeek(connectOutbox = false, showLoading = false)
                refreshDayData(connectOutbox = true, showLoading = false)
                refreshSecondaryData()
            } catch (e: DriverApiException) {
                handleDailyReminderFailure(e)
                applyLocalCachedState()
                // A missing profile after the cache is applied means nothing can be shown. Auth
                // failures then log out, and other API errors keep the user on an error screen.
                if (_state.value.me == null) {
                    if (e.isAuthProblem) {
                        logout()
                    } else {
                        _state.update { it.copy(isLoading = false, errorMessage = e.message) }
                    }
                } else {
                    // Cached data is kept, so the failure is shown as a notice rather than an
                    // error.
                    _state.update { it.copy(isLoading = false, notice = "Brak połączenia — prezentuję dostępne dane cache.") }
                }
            } catch (_: Exception) {
                applyLocalCachedState()
                if (_state.value.me == null) {
                    logout()
                } else {
                    _state.update { it.copy(isLoading = false, notice = "Brak połączenia — prezentuję dostępne dane cache.") }
                }
            }
        }
    }

    fun requestDailyReminderForState(
        driverState: String,
        currentLatitude: Double? = null,
        currentLongitude: Double? = null,
        manualRouteId: String? = null,
        manualRoutePosition: Int? = null
    ) {
        if (!store.isLoggedIn) return
        viewModelScope.launch {
            whenOnline(
                unavailableMessage = "Zapisanie stanu dzienczeku wymaga połączenia z internetem.",
                offlineReminder = _state.value.dailyReminder
            ) {
                val reminder = resolveDailyReminderForState(
                    driverState = driverState,
                    currentLatitude = currentLatitude,
                    currentLongitude = currentLongitude,
                    manualRouteId = manualRouteId,
                    manualRoutePosition = manualRoutePosition
                )
                // A failed details refresh becomes null, and the current selectedRoute is kept
                // instead of failing the save.
                val refreshedDetails = runCatching {
                    syncRepository.refreshRouteDetails { manualRouteId == null || manualRoutePosition == null }
                }.getOrNull()
                _state.update {
                    it.copy(
                        dailyReminder = reminder,
                        selectedRoute = refreshedDetails ?: it.selectedRoute,
                        notice = "Stan dnia został zapisany.",
                        errorMessage = null
                    )
                }
                refreshResponder()
                refreshDispatchSheetReminder(connectOutbox = true)
            }
        }
    }
    private suspend fun resolveDailyReminderForState(
        driverState: String,
        currentLatitude: Double? = null,
        currentLongitude: Double? = null,
        manualRouteId: String? = null,
        manualRoutePosition: Int? = null
    ): DriverDailyReminderDto {
        // Only the first-customer and loading-point states send a route, taking the manual one
        // when given and otherwise the selected one. Every other state sends no route.
        return when (driverState) {
            "at_first_customer" -> repository.getDailyReminder(
                manualRouteId ?: selectedRouteIdForManualStart(),
                currentLatitude,
                currentLongitude,
                manualRoutePosition
            )
            "at_loading_point" -> repository.getDailyReminderForLoadingPoint(
                currentLatitude,
                currentLongitude,
                manualRouteId ?: selectedRouteIdForManualStart()
            )
            else -> repository.getDailyReminder(
                routeId = null,
                currentLatitude = currentLatitude,
                currentLongitude = currentLongitude
            )
        }
    }

    fun uploadDispatchSheetPhoto(
        uri: Uri,
        source: String,
        metadata: PhotoUploadMetadata = PhotoUploadMetadata()
    ) {
        // Returns silently when there is no reminder, no work date, or uploads are not allowed.
        val reminder = _state.value.dispatchSheetReminder ?: return
        val workDate = reminder.workDate ?: return
        if (!reminder.canUpload) return
        viewModelScope.launch {
            _state.update { it.copy(errorMessage = null) }
            runCatching {
                dispatchSheetUploadOutbox.enqueue(workDate, reminder.photo?.id, uri, source, metadata)
            }.onFailure { error ->
                _state.update { it.withApiError(error) }
            }
        }
    }

    fun retryPhotoUpload(upload: PhotoUploadEntity) {
        viewModelScope.launch {
            runCatching {
                photoUploadOutbox.retry(upload.clientRequestId)
            }.onFailure { error ->
                _state.update { it.withApiError(error) }
            }
        }
    }

    fun deletePhoto(photo: RoutePhotoDto) {
        val route = _state.value.selectedRoute ?: return
        // Offline is decided from the current state snapshot before any coroutine starts.
        if (!_state.value.isOnline) {
            _state.update { it.copy(errorMessage = "Usunięcie zdjęcia wymaga połączenia z internetem.") }
            return
        }
        viewModelScope.launch {
            // The id is added before the request and removed below after success or failure,
            // because runCatching catches every error.
            _state.update { it.copy(deletingPhotoIds = it.deletingPhotoIds + photo.id, errorMessage = null) }
            runCatching {
                repository.deletePhoto(photo.id)
                // The route is fetched again after the delete so the screen shows the server's
                // photo list.
                val response = syncRepository.route(route.id).value
                // Drop local pending copies that the server now reports as stored
                photoUploadOutbox.discardConfirmedServerPhotos(response.route)
                _state.update { current ->
                    current.copy(
                        routes = current.routes.map { if (it.id == route.id) response.route else it },
                        selectedRoute = response.route,
                        errorMessage = null
                    )
                }
            }.onFailure { error ->
                _state.update { it.withApiError(error) }
            }
            _state.update { it.copy(deletingPhotoIds = it.deletingPhotoIds - photo.id) }
        }
    }
}
