/*
 * Turns repository, outbox and live-sync events into one DriverUiState stream for the driver app's
 * screens. Top-level helpers fold API errors and loaded leave requests into a state, decide
 * whether a routes load may start, and pick the screen that follows a bootstrap. DriverViewModel
 * holds _state, launches most operations in viewModelScope and writes their results back with
 * _state.update. Routes, route detail and leave calendar loads carry generation counters, so only
 * the newest response is applied. Sync hints from live sync or from periodic checks pass through
 * handleSyncHint, which tracks versions per scope and either refreshes the visible data or hands
 * the work to DriverSyncWorker; logout and an expired session both stop background work and reset
 * the state to the phone screen.
 */
package pl.lorveno.kierowca.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import pl.lorveno.kierowca.MainActivity
import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.AppPreferencesStore
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.PhotoUploadMetadata
import pl.lorveno.kierowca.data.model.DriverDto
import pl.lorveno.kierowca.data.model.DriverLeaveCalendarEntryDto
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.LeaveRequestTypeDto
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.model.driverLifecycleStatus
import pl.lorveno.kierowca.data.rethrowIfCancellation
import pl.lorveno.kierowca.data.sync.DriverSyncRepository
import pl.lorveno.kierowca.data.sync.NetworkMonitor
import pl.lorveno.kierowca.data.sync.StartupOfflineFallbackLoader
import pl.lorveno.kierowca.data.upload.DispatchSheetUploadOutbox
import pl.lorveno.kierowca.data.upload.DriverDatabase
import pl.lorveno.kierowca.data.upload.OfflineOutboxManager
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity
import pl.lorveno.kierowca.data.upload.PhotoUploadOutbox
import pl.lorveno.kierowca.data.upload.RouteActionOutbox
import pl.lorveno.kierowca.data.upload.RouteActionStatus
import pl.lorveno.kierowca.diagnostics.AppDiagnostics
import pl.lorveno.kierowca.diagnostics.DiagnosticEntry
import pl.lorveno.kierowca.diagnostics.DiagnosticSection
import pl.lorveno.kierowca.diagnostics.DiagnosticSeverity
import pl.lorveno.kierowca.diagnostics.DiagnosticSnapshotProvider
import pl.lorveno.kierowca.sync.DriverLiveSyncClient
import pl.lorveno.kierowca.sync.DriverRuntimeSyncState
import pl.lorveno.kierowca.sync.DriverSyncHint
import pl.lorveno.kierowca.sync.DriverSyncWorker
import pl.lorveno.kierowca.sync.LiveSyncConnectionState
import pl.lorveno.kierowca.tracking.ActiveRouteTrackingService
import pl.lorveno.kierowca.ui.theme.AppThemeMode

/**
 * Folds any failure into the state: error always gets the mapped message, while Network and Server
 * kinds also mark the server Degraded and set isStale only when a server sync time has been
 * recorded. Example: a Network failure with lastServerSyncAtEpochMillis null and isStale false
 * leaves isStale false; with a recorded sync time it becomes true. Other kinds, such as Auth,
 * change only error. Loading flags are left to the caller.
 */
fun DriverUiState.withApiError(throwable: Throwable): DriverUiState {
    val apiError = ApiErrorMapper.map(throwable)
    return copy(
        error = apiError.message,
        serverConnectionState = if (apiError.kind == ApiErrorKind.Network || apiError.kind == ApiErrorKind.Server) {
            ServerConnectionState.Degraded
        } else {
            serverConnectionState
        },
        isStale = if (apiError.kind == ApiErrorKind.Network || apiError.kind == ApiErrorKind.Server) {
            lastServerSyncAtEpochMillis != null || isStale
        } else {
            isStale
        },
    )
}

/**
 * Merges a freshly loaded leave list into the one held in state, clears error and navigates only
 * on request. Example: held A v3 and B v1, loaded A v2 and C v1 gives A v3, C v1, then B v1,
 * because the loaded order comes first and held-only requests are appended after it.
 */
fun DriverUiState.withLoadedLeaveRequests(
    requests: List<DriverLeaveRequestDto>,
    navigateToList: Boolean,
): DriverUiState {
    val localRequestsById = leaveRequests.associateBy { it.id }
    // A local copy with a higher version wins over the loaded one.
    val reconciledRequests = requests.map { remote ->
        val local = localRequestsById[remote.id]
        if (local != null && local.version > remote.version) local else remote
    }.toMutableList()
    // Requests missing from the loaded list are kept, so a partial list, such as the single
    // request passed after a stale cancel conflict, never removes other entries.
    reconciledRequests += leaveRequests.filter { local ->
        requests.none { remote -> remote.id == local.id }
    }
    // The selected request follows the merged copy only when that copy is at least as new; an
    // older copy, or no copy at all, leaves the previous selection in place.
    val selectedRequest = selectedLeaveRequest?.let { selected ->
        val reconciledSelected = reconciledRequests.firstOrNull { it.id == selected.id }
        reconciledSelected?.takeIf { it.version >= selected.version } ?: selected
    }

    return copy(
        screen = if (navigateToList) DriverScreen.LeaveRequests else screen,
        error = null,
        leaveRequests = reconciledRequests,
        selectedLeaveRequest = selectedRequest,
    )
}

/**
 * Both clauses must hold, and navigateToRoutes or startupOfflineOnly satisfies each of them, so
 * explicit navigation and the offline startup shortcut always pass. Example: a silent refresh,
 * with both flags false, returns false while the screen is Initializing or a startup load is
 * running, and true otherwise.
 */
fun shouldStartRoutesLoad(
    screen: DriverScreen,
    navigateToRoutes: Boolean,
    startupOfflineOnly: Boolean,
    startupLoadInProgress: Boolean = false,
): Boolean =
    (!startupLoadInProgress || navigateToRoutes || startupOfflineOnly) &&
        (screen != DriverScreen.Initializing || navigateToRoutes || startupOfflineOnly)

/**
 * The first matching branch wins. Example: Initializing always becomes Routes; LeaveCalendar
 * becomes Routes when the server has leave requests turned off, even without navigateToRoutes;
 * Profile with navigateToRoutes false stays Profile.
 */
fun screenAfterBootstrap(
    currentScreen: DriverScreen,
    navigateToRoutes: Boolean,
    leaveRequestsEnabled: Boolean,
): DriverScreen =
    when {
        currentScreen == DriverScreen.Initializing -> DriverScreen.Routes
        !leaveRequestsEnabled && currentScreen in setOf(
            DriverScreen.LeaveRequests,
            DriverScreen.LeaveRequestDetail,
            DriverScreen.LeaveCalendar,
            DriverScreen.AddLeaveRequest,
        ) -> DriverScreen.Routes
        navigateToRoutes -> DriverScreen.Routes
        else -> currentScreen
    }

/**
 * View model behind the driver app's screens. Among others it handles OTP login:
 * requesting a code, verifying it, auto-submitting it and applying codes that
 * arrive by SMS, plus routes refresh and app foreground and background changes.
 *
 * Holds the driver screen state and starts and cancels the background jobs tied to the route and
 * to the session. The diagnostics are assembled from one UI state snapshot, the live sync client's
 * own report and the hint bookkeeping.
 */
class DriverViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Source of the theme, route progress notification and route location preferences; init copies
     * their flows into the state and the setters below write back through it.
     */
    private val appPreferencesStore = AppPreferencesStore(application)
    internal val repository = DriverRepository(application)
    /**
     * Wraps repository with bootstrap, route and sync-state calls plus their local cache; every
     * routes and route detail load below goes through it, choosing network or cache by the online
     * flag.
     */
    internal val syncRepository = DriverSyncRepository(application, repository)
    /**
     * Used only for the startup load, where it receives both an online and a cache loader for the
     * same date.
     */
    private val startupOfflineFallbackLoader = StartupOfflineFallbackLoader()
    private val networkMonitor = NetworkMonitor(application)
    private val photoUploadOutbox = PhotoUploadOutbox(application)
    internal val routeActionOutbox = RouteActionOutbox(application)
    private val dispatchSheetUploadOutbox = DispatchSheetUploadOutbox(application)
    /**
     * Counts and clears pending offline work across the outboxes; requestLogout uses the count,
     * and both performLogout and handleExpiredSession call clearAll.
     */
    private val offlineOutboxManager = OfflineOutboxManager(application)
    private val diagnosticSnapshotProvider = DiagnosticSnapshotProvider(application)

    /**
     * Starts in restoring mode (loading defaults to true). The session check in init clears the
     * flag itself when no token is saved.
     */
    internal val _state = MutableStateFlow(DriverUiState())
    /**
     * Remembers the last auto-submitted code, so the same complete code is not verified twice in a
     * row; reset on every new OTP request.
     */
    private val otpAutoSubmitPolicy = OtpAutoSubmitPolicy()
    /**
     * Numbers OTP requests and holds an SMS code that arrived while the current request was still
     * pending.
     */
    private val otpAttemptCoordinator = OtpAttemptCoordinator()
    /**
     * Each callback only launches a coroutine in viewModelScope, so the handlers are cancelled
     * together with the view model.
     */
    private val liveSyncClient = DriverLiveSyncClient(
        repository = repository,
        onConnected = { viewModelScope.launch { runRemoteSyncCheck() } },
        onHint = { hint -> viewModelScope.launch { runLiveSyncHint(hint) } },
        onAuthenticationFailed = { viewModelScope.launch { runExpiredSessionCheck() } }
    )
    /**
     * True from the start of a startup load until that load's job completes while it is still the
     * latest load; while set, shouldStartRoutesLoad rejects loads that neither navigate nor use
     * the offline shortcut.
     */
    private var startupLoadInProgress = false
    /**
     * Newest leave-requests hint that arrived while leaveMutationMutex was held;
     * consumePendingLeaveHint replays it once the mutation finishes.
     */
    private var pendingLeaveHint: DriverSyncHint? = null
    /**
     * Job of the current routes load; the next load cancels it before launching its own.
     */
    private var routesLoadJob: Job? = null
    /**
     * Bumped by every routes load; a load writes its result and resets the loading flags only
     * while its captured value still equals this counter.
     */
    private var routesRequestGeneration = 0L
    /**
     * Collector jobs for the photo upload, route action and dispatch sheet outboxes; each is
     * replaced when the observed route or work date changes.
     */
    private var photoUploadsJob: Job? = null
    private var routeActionsJob: Job? = null
    private var dispatchSheetUploadsJob: Job? = null
    internal var realtimeBannerJob: Job? = null
    /**
     * Shared by openRouteWithTarget and refreshSelectedRoute, so a newer open or refresh of any
     * route supersedes an older one of either kind.
     */
    private var routeDetailRequestGeneration = 0L
    /**
     * Shared by loadMoreLeaveCalendarMonths and refreshLoadedLeaveCalendar; only the response of
     * the latest calendar request is applied.
     */
    private var leaveCalendarRequestGeneration = 0L
    /**
     * Taken with tryLock by submit and cancel, so a second leave mutation started while one runs
     * is ignored without feedback; handleSyncHint checks isLocked to defer leave hints until it is
     * released.
     */
    private val leaveMutationMutex = Mutex()
    /**
     * Keeps full sync checks from overlapping; inside it, syncHintMutex is taken once to clear the
     * versions and released before any hint is handled.
     */
    private val syncCheckMutex = Mutex()
    /**
     * Guards highestHintVersions; handleSyncHint holds it for the whole handling of a hint, so
     * hints are processed one at a time.
     */
    private val syncHintMutex = Mutex()
    /**
     * Highest version seen per key "scope:date:routeId", with "-" for a missing date or route id;
     * cleared at the start of every full sync check.
     */
    private val highestHintVersions = mutableMapOf<String, Long>()
    @Volatile
    internal var pushTokenRegisteredForDriverId: String? = null

    /**
     * The UI collects this read-only view; writes go through _state.
     */
    val state: StateFlow<DriverUiState> = _state

    /**
     * Each collector runs for the life of viewModelScope and copies one external flow into the
     * state; the last block chooses between phone login and restoring the saved session.
     */
    init {
        viewModelScope.launch {
            appPreferencesStore.themeMode.collect { mode ->
                _state.update { it.copy(themeMode = mode) }
            }
        }
        viewModelScope.launch {
            appPreferencesStore.routeProgressNotificationEnabled.collect { enabled ->
                _state.update { it.copy(routeProgressNotificationEnabled = enabled) }
            }
        }
        viewModelScope.launch {
            appPreferencesStore.routeLocationEnabled.collect { enabled ->
                _state.update { it.copy(routeLocationEnabled = enabled) }
            }
        }
        viewModelScope.launch {
            photoUploadOutbox.observeQueuedUploads().collect { uploads ->
                _state.update { it.copy(queuedPhotoUploads = uploads) }
            }
        }
        viewModelScope.launch {
            routeActionOutbox.observeVisibleActions().collect { actions ->
                _state.update { it.copy(visibleRouteActions = actions) }
            }
        }
        // Unsent dispatch sheet uploads and GPS points are counted straight from the database DAOs
        // rather than through the outbox classes.
        viewModelScope.launch {
            DriverDatabase.get(application).dispatchSheetUploadDao().observeUnsentCount().collect { count ->
                _state.update { it.copy(pendingDispatchUploads = count) }
            }
        }
        viewModelScope.launch {
            DriverDatabase.get(application).routePointDao().observeUnsentCount().collect { count ->
                _state.update { it.copy(pendingGpsPoints = count) }
            }
        }
        viewModelScope.launch {
            DriverDatabase.get(application).routePointDao().observeOldestUnsentAt().collect { oldest ->
                _state.update { it.copy(oldestPendingGpsAtEpochMillis = oldest) }
            }
        }
        viewModelScope.launch {
            // Connection state changes are handed to RealtimeConnectionCollector together with
            // this view model.
            liveSyncClient.connectionState.collect(RealtimeConnectionCollector(this@DriverViewModel))
        }
        viewModelScope.launch {
            // The online flag reaches the state before the live sync client is told, so anything
            // the client triggers afterwards reads the updated flag.
            networkMonitor.isOnline.collect { online ->
                _state.update { it.copy(isOnline = online) }
                liveSyncClient.onNetworkAvailable(online)
            }
        }
        viewModelScope.launch {
            // No saved session: go straight to phone login.
            if (!repository.hasToken()) {
                _state.update { it.copy(screen = DriverScreen.Phone, loading = false) }
                return@launch
            }

            val selectedDate = _state.value.selectedDate
            // Whether a cached bootstrap exists for the selected date decides if
            // useOfflineStartupDataNow may later skip the online startup load.
            val hasBootstrapCache = syncRepository.hasBootstrapCache(selectedDate)
            _state.update { it.copy(startupOfflineAvailable = hasBootstrapCache) }
            // refreshRoutes navigates, so it passes shouldStartRoutesLoad; if the screen is still
            // Initializing, this call becomes the startup load.
            refreshRoutes()
        }
    }

    /**
     * Repeating the request for the same phone is subject to the resend cooldown; a different
     * phone may request at once.
     */
    fun requestOtp(phone: String) {
        val currentState = _state.value
        val waitSeconds = if (currentState.phone == phone) {
            // Rounds the remaining time up to whole seconds; example: 10 500 ms left gives 11 s,
            // and an availability time already past gives 0.
            otpResendDelaySeconds(currentState.otpResendAvailableAtEpochMillis, System.currentTimeMillis())
        } else {
            0
        }
        if (waitSeconds > 0) {
            _state.update {
                it.copy(feedback = "Nowy SMS możesz wysłać za $waitSeconds s.")
            }
            return
        }
        // The code typed so far survives only a resend on the Otp screen for the same phone;
        // otherwise the field starts empty.
        val retainedCode = if (currentState.screen == DriverScreen.Otp && currentState.phone == phone) currentState.otpCode else ""
        // Beginning an attempt invalidates every older request id and drops any buffered SMS code;
        // resetting the policy lets the same code be auto-submitted again for this attempt.
        val requestId = otpAttemptCoordinator.beginAttempt()
        otpAutoSubmitPolicy.reset()
        viewModelScope.launch {
            // otpConsentRequestId names the attempt whose SMS codes are accepted, and
            // otpRequestPending makes updateOtpCodeFromSms buffer codes until the response
            // arrives.
            _state.update { it.copy(loading = true, feedback = null, otpConsentRequestId = requestId, otpRequestPending = true, phone = phone, otpCode = retainedCode) }
            // yield() lets other coroutines run once before the request starts.
            yield()
            val result = runCatching {
                // Being offline is thrown inside runCatching, so it takes the same failure path as
                // a network error.
                if (!_state.value.isOnline) throw IOException("Logowanie wymaga połączenia z internetem.")
                repository.requestOtp(phone)
            }
            // A newer attempt has replaced this one; drop the stale result.
            if (!otpAttemptCoordinator.isCurrent(requestId)) return@launch
            // An SMS code buffered during the request wins over the retained typed code.
            result.onSuccess { response ->
                val bufferedCode = otpAttemptCoordinator.takeBufferedCode(requestId)
                // The resend cooldown of OTP_RESEND_COOLDOWN_MILLIS, 30 s, is counted from the
                // successful response, not from the tap.
                _state.update {
                    it.copy(
                        screen = DriverScreen.Otp,
                        maskedPhone = response.phoneMasked.orEmpty(),
                        otpCode = bufferedCode ?: retainedCode,
                        otpRequestPending = false,
                        otpResendAvailableAtEpochMillis = System.currentTimeMillis() + OTP_RESEND_COOLDOWN_MILLIS,
                        loading = false,
                        feedback = null,
                    )
                }
                // Applied after the switch to the Otp screen and flagged as an SMS code, so the
                // retrieved-code rule decides whether it is verified at once.
                bufferedCode?.let { applyOtpCode(it, retrievedFromSms = true) }
            }.onFailure { cause ->
                otpAttemptCoordinator.discard(requestId)
                // A failed request has already dropped this attempt's buffered code; it clears
                // only this request's flags, and the screen stays where it was.
                reportHandledException("request_otp", cause)
                _state.update { it.withApiError(cause).copy(loading = false, otpRequestPending = false) }
            }
        }
    }

    /**
     * Sends the phone held in state and the device model, or "Android" when the platform reports
     * none. Runs through runLoading, so an Auth failure here, with no driver loaded yet, is shown
     * as an error instead of ending a session.
     */
    fun verifyOtp(code: String) {
        runLoading("verify_otp") {
            if (!_state.value.isOnline) throw IOException("Weryfikacja kodu wymaga połączenia z internetem.")
            val driver = repository.verifyOtp(_state.value.phone, code, android.os.Build.MODEL ?: "Android")
            AppDiagnostics.setDriverId(driver.id)
            _state.update {
                it.copy(
                    driver = driver,
                    imageAuthHeader = repository.imageAuthHeader(),
                )
            }
            // A navigating load, so a successful bootstrap moves from the Otp screen to Routes.
            refreshRoutes()
        }
    }

    fun updateOtpCode(code: String) {
        // Input is reduced to at most OTP_MAX_LENGTH digits; typed codes auto-submit only at
        // exactly OTP_DEFAULT_LENGTH, six digits.
        applyOtpCode(sanitizeOtpCode(code), retrievedFromSms = false)
    }

    /**
     * Accepts an SMS code only when it has 4 to 10 digits after sanitizing and belongs to the
     * current attempt in both the state and the coordinator; codes for older attempts are dropped.
     */
    fun updateOtpCodeFromSms(attemptId: Long, code: String) {
        val sanitizedCode = sanitizeOtpCode(code)
        if (!isRetrievedOtpCode(sanitizedCode)) return
        val currentState = _state.value
        if (attemptId != currentState.otpConsentRequestId || !otpAttemptCoordinator.isCurrent(attemptId)) return
        // While the request is still in flight the code is buffered; requestOtp applies it after
        // switching to the Otp screen.
        if (currentState.otpRequestPending) {
            otpAttemptCoordinator.bufferRetrievedCode(attemptId, sanitizedCode)
            return
        }
        // On any other screen the code is dropped.
        if (currentState.screen == DriverScreen.Otp) {
            applyOtpCode(sanitizedCode, retrievedFromSms = true)
        }
    }

    /**
     * The code is stored before the policy runs, so the field always shows it; while loading is
     * true nothing is submitted, and the policy refuses the code it submitted last.
     */
    private fun applyOtpCode(code: String, retrievedFromSms: Boolean) {
        _state.update { it.copy(otpCode = code) }
        val shouldVerify = when {
            retrievedFromSms -> otpAutoSubmitPolicy.shouldSubmitRetrieved(code, _state.value.loading)
            else -> otpAutoSubmitPolicy.shouldSubmit(code, _state.value.loading)
        }
        if (shouldVerify) verifyOtp(code)
    }

    /**
     * Visible refresh: sets loading and navigates to Routes, so it is accepted even while the
     * startup load runs.
     */
    fun refreshRoutes() {
        loadRoutes(_state.value.selectedDate, showLoading = true, navigateToRoutes = true)
    }

    /**
     * Background refresh: sets refreshing instead of loading and keeps the screen, so it is
     * rejected while the screen is Initializing or a startup load runs.
     */
    fun refreshRoutesSilently() {
        loadRoutes(_state.value.selectedDate, showLoading = false, navigateToRoutes = false)
    }

    /**
     * Works only on the Initializing screen with a cached bootstrap. startupOfflineOnly bypasses
     * the in-progress check, and the new load cancels and supersedes the running startup load.
     */
    fun useOfflineStartupDataNow() {
        val currentState = _state.value
        if (currentState.screen != DriverScreen.Initializing || !currentState.startupOfflineAvailable) return
        loadRoutes(
            date = currentState.selectedDate,
            showLoading = true,
            navigateToRoutes = true,
            startupOfflineOnly = true,
        )
    }

    /**
     * Marks the process-wide sync state and the live client as foreground; reconnecting and
     * refreshing what is on screen happen only when online with a driver loaded.
     */
    fun onAppForegrounded() {
        DriverRuntimeSyncState.foreground = true
        liveSyncClient.setForeground(true)
        val currentState = _state.value
        if (currentState.isOnline && currentState.driver != null) {
            liveSyncClient.ensureConnected()
            refreshCurrentVisibleScope()
        }
    }

    /**
     * Only flips the foreground flags; the connection itself is left to the live client.
     */
    fun onAppBackgrounded() {
        DriverRuntimeSyncState.foreground = false
        liveSyncClient.setForeground(false)
    }

    // Only checks the remote sync state while the device is online.
    fun periodicSyncCheck() {
        // checkRemoteSyncState repeats this check and also requires a driver and a screen past
        // Initializing.
        if (!_state.value.isOnline) return
        viewModelScope.launch {
            checkRemoteSyncState()
        }
    }

    /**
     * The live update banner refers to the day shown before, so it is cleared before loading the
     * new one.
     */
    fun selectRouteDate(date: String) {
        _state.update { it.copy(routeDayLiveUpdateMessage = null) }
        // The date shown afterwards is the server's selectedDate when the settings carry one,
        // otherwise this date.
        loadRoutes(date, showLoading = true, navigateToRoutes = true)
    }

    /**
     * An empty task list, a submission already running and offline use are rejected before
     * anything is launched.
     */
    fun acknowledgeTachographReminder(taskIds: List<String>) {
        val current = _state.value
        if (taskIds.isEmpty() || current.tachographReminderSubmitting) return
        if (!current.isOnline) {
            _state.update {
                it.copy(error = "Potwierdzenie odczytu wymaga po\u0142\u0105czenia z internetem.")
            }
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(tachographReminderSubmitting = true, feedback = null, error = null)
            }
            // On success the reminder returned by the server replaces the one in state.
            runCatching { repository.acknowledgeTachographReminder(taskIds) }
                .onSuccess { reminder ->
                    _state.update {
                        it.copy(
                            tachographReminder = reminder,
                            feedback = "Zapisano potwierdzenie odczytu.",
                            error = null
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.withApiError(e) }
                }
            // Cleared after either outcome.
            _state.update { it.copy(tachographReminderSubmitting = false) }
        }
    }

    fun dismissRouteDayLiveUpdate() {
        _state.update { it.copy(routeDayLiveUpdateMessage = null) }
    }

    /**
     * Control flow: guard, generation bump, cancel the previous job, choose a source, apply the
     * result if still latest, then start live sync, register the push token, re-point the dispatch
     * sheet observer and reconcile tracking.
     */
    private fun loadRoutes(
        date: String?,
        showLoading: Boolean = true,
        navigateToRoutes: Boolean = false,
        startupOfflineOnly: Boolean = false
    ) {
        val currentState = _state.value
        // A rejected load returns without touching any state.
        if (!shouldStartRoutesLoad(
                screen = currentState.screen,
                navigateToRoutes = navigateToRoutes,
                startupOfflineOnly = startupOfflineOnly,
                startupLoadInProgress = startupLoadInProgress
            )
        ) {
            return
        }

        // Decided at call time: only a load started on the Initializing screen counts as the
        // startup load and uses the fallback loader.
        val startupLoad = currentState.screen == DriverScreen.Initializing
        if (startupLoad) {
            startupLoadInProgress = true
        }
        // Each load bumps the generation, so results of a superseded load are ignored.
        val generation = ++routesRequestGeneration
        // Cancellation stops the old job at its next suspension point; the generation check below
        // covers a result that still arrives.
        routesLoadJob?.cancel()
        routesLoadJob = viewModelScope.launch {
            // Exactly one of loading and refreshing is set, chosen by showLoading.
            _state.update {
                it.copy(
                    loading = showLoading,
                    refreshing = !showLoading,
                    error = null,
                    feedback = null
                )
            }
            // runCatching also catches CancellationException, which is why the failure branch
            // rethrows it first.
            runCatching {
                // Source choice in order: the offline shortcut reads only the cache and fails with
                // an IOException when the day is not cached; the startup load lets
                // StartupOfflineFallbackLoader pick between network and cache; an offline device
                // reads the cache; otherwise the network bootstrap is used.
                val cached = if (startupOfflineOnly) {
                    syncRepository.bootstrapFromCache(date)
                        ?: throw IOException("Brak zapisanych danych dla wybranego dnia.")
                } else if (startupLoad) {
                    startupOfflineFallbackLoader.load(
                        onlineLoad = { loadBootstrap(date) },
                        offlineLoad = { loadBootstrapFromCache(date) }
                    )
                } else if (!_state.value.isOnline) {
                    syncRepository.bootstrapFromCache(date)
                        ?: throw IOException("Brak zapisanych danych dla wybranego dnia.")
                } else {
                    syncRepository.bootstrap(date)
                }
                // cached is an envelope: value is the bootstrap, while stale and
                // syncedAtEpochMillis describe how fresh it is.
                val response = cached.value
                val appSettings = response.driverAppSettings
                AppDiagnostics.setDriverId(response.session.driver.id)
                // A superseded load returns here and so also skips the loading reset at the end,
                // since the newer load owns those flags.
                if (generation != routesRequestGeneration) return@launch
                // Most settings fall back to the current value when the server omits them, but
                // routeWorkflow, both reminders and leaveRequestsConfig are replaced outright, so
                // a missing value clears them. selectedDate prefers the server's value, then the
                // requested date, then the current one; isStale is set for a stale envelope or
                // when offline.
                _state.update {
                    it.copy(
                        screen = screenAfterBootstrap(
                            currentScreen = it.screen,
                            navigateToRoutes = navigateToRoutes,
                            leaveRequestsEnabled = appSettings?.leaveRequests?.enabled == true
                        ),
                        driver = response.session.driver,
                        routes = response.routes.today,
                        selectedDate = appSettings?.selectedDate ?: date ?: it.selectedDate,
                        maxRouteDate = appSettings?.maxDate ?: it.maxRouteDate,
                        minRouteDate = appSettings?.minDate ?: it.minRouteDate,
                        autoRefreshSeconds = appSettings?.autoRefreshSeconds ?: it.autoRefreshSeconds,
                        allowGalleryUploads = appSettings?.allowGalleryUploads ?: it.allowGalleryUploads,
                        allowRouteCompletion = appSettings?.allowRouteCompletion ?: it.allowRouteCompletion,
                        requirePreciseLocationForPhotos =
                            appSettings?.requirePreciseLocationForPhotos ?: it.requirePreciseLocationForPhotos,
                        routeLocationMode = normalizeRouteLocationMode(appSettings?.routeLocationMode),
                        loadingPhotoRequirement = normalizeRouteStageRequirement(appSettings?.loadingPhotoRequirement),
                        loadingWeightRequirement = normalizeRouteStageRequirement(appSettings?.loadingWeightRequirement),
                        unloadingPhotoRequirement = normalizeRouteStageRequirement(appSettings?.unloadingPhotoRequirement),
                        unloadingWeightRequirement = normalizeRouteStageRequirement(appSettings?.unloadingWeightRequirement),
                        routeWorkflow = appSettings?.routeWorkflow,
                        notifyNewRoutes = response.notificationPreferences?.notifyNewRoutes
                            ?: it.notifyNewRoutes,
                        dispatchSheetReminder = response.dispatchSheetReminder,
                        tachographReminder = response.tachographReminder,
                        appUpdate = response.appUpdate ?: it.appUpdate,
                        leaveRequestsConfig = appSettings?.leaveRequests?.let { config ->
                            LeaveRequestsConfig(
                                enabled = config.enabled,
                                types = config.types
                            )
                        },
                        imageAuthHeader = repository.imageAuthHeader(),
                        isStale = cached.stale || !it.isOnline,
                        lastServerSyncAtEpochMillis = cached.syncedAtEpochMillis ?: it.lastServerSyncAtEpochMillis,
                        serverConnectionState = if (cached.stale) {
                            ServerConnectionState.Degraded
                        } else {
                            ServerConnectionState.Reachable
                        },
                        error = null
                    )
                }
                // Live sync is started after every successful load, including loads served from
                // the cache.
                liveSyncClient.start(response.session.driver.id, response.realtime)
                // The push token is registered only with fresh data while online.
                if (_state.value.isOnline && !cached.stale) {
                    registerPushTokenIfAvailable(response.session.driver.id)
                }
                // Re-points the dispatch sheet observer at the reminder's work date; a missing
                // date empties the list.
                observeDispatchSheetUploads(response.dispatchSheetReminder?.workDate)
                val currentState = _state.value
                // When tracking is not allowed the service is stopped; otherwise it is reconciled
                // only with fresh online data and only when the settings' selectedDate equals
                // their today. If appSettings is null both sides of that comparison are null and
                // compare equal.
                if (!shouldTrackRouteLocation(
                        mode = currentState.routeLocationMode,
                        routeLocationEnabled = currentState.routeLocationEnabled,
                        hasLocationPermission = hasLocationPermission()
                    )
                ) {
                    ActiveRouteTrackingService.stop(getApplication<Application>())
                } else if (currentState.isOnline && !cached.stale && appSettings?.selectedDate == appSettings?.today) {
                    reconcileTrackingService(response.routes.today, response.session.driver)
                }
            }.onFailure { error ->
                error.rethrowIfCancellation()
                // A superseded load ends here silently, without reporting or touching the state.
                if (generation != routesRequestGeneration) return@launch
                reportHandledException("load_routes", error, mapOf("date" to date))
                // Auth failures end the session; any other failure is shown, and a failed startup
                // load still leaves Initializing for Routes.
                if (ApiErrorMapper.map(error).kind == ApiErrorKind.Auth) {
                    handleExpiredSession()
                } else {
                    _state.update {
                        it.withApiError(error).copy(
                            screen = if (it.screen == DriverScreen.Initializing) DriverScreen.Routes else it.screen
                        )
                    }
                }
            }
            // Only the latest load clears the flags, so a newer load's spinner is not cut short.
            if (generation == routesRequestGeneration) {
                _state.update { it.copy(loading = false, refreshing = false) }
            }
        }.also { loadJob ->
            if (startupLoad) {
                // invokeOnCompletion also runs after cancellation or failure; the flag is cleared
                // only if no newer load has started since, and is otherwise left as it is.
                loadJob.invokeOnCompletion {
                    if (generation == routesRequestGeneration) {
                        startupLoadInProgress = false
                    }
                }
            }
        }
    }

    fun openRoute(routeId: String) {
        openRouteWithTarget(routeId, DriverScreen.Detail)
    }
    /**
     * Loads from the network when online and from the cache when offline; a route missing from the
     * chosen source fails with an IOException. Runs inside runLoading, so errors are reported and
     * an Auth error ends the session.
     */
    private fun openRouteWithTarget(routeId: String, targetScreen: DriverScreen) = runLoading(
        "open_route",
        mapOf("route_id" to routeId),
    ) {
        // Bumped inside the coroutine, so the open that runs last wins.
        val requestGeneration = ++routeDetailRequestGeneration
        // The online flag is read when the block runs, not when the route was tapped.
        val routeEnvelope = if (_state.value.isOnline) {
            syncRepository.route(routeId)
        } else {
            syncRepository.routeFromCache(routeId)
        } ?: throw IOException("Szczegóły tej trasy nie zostały zapisane w telefonie.")
        // A newer request was started meanwhile; its result wins.
        if (requestGeneration != routeDetailRequestGeneration) return@runLoading
        val detail = routeEnvelope.value
        // Outbox entries that the server already lists as stored are discarded before the state
        // update.
        photoUploadOutbox.discardConfirmedServerPhotos(detail.route)
        _state.update { state ->
            val loadingWeight = when (targetScreen) {
                DriverScreen.LoadingWeight -> detail.route.loadingWeight?.toString().orEmpty()
                DriverScreen.FinishRoute -> detail.route.unloadingWeight?.toString().orEmpty()
                else -> state.routeStageWeightText
            }
            val stageNotes = when (targetScreen) {
                DriverScreen.LoadingWeight -> detail.route.loadingNotes.orEmpty()
                DriverScreen.FinishRoute -> detail.route.unloadingNotes.orEmpty()
                else -> state.routeStageNotesText
            }
            // isStale is set for a stale envelope or when offline, while the connection state
            // follows only the envelope's staleness.
            state.copy(
                screen = targetScreen,
                selectedRoute = detail.route,
                                error = null,
                routeStageWeightText = loadingWeight,
                routeStageNotesText = stageNotes,
                isStale = routeEnvelope.stale || !state.isOnline,
                lastServerSyncAtEpochMillis = routeEnvelope.syncedAtEpochMillis
                    ?: state.lastServerSyncAtEpochMillis,
                serverConnectionState = if (routeEnvelope.stale) {
                    ServerConnectionState.Degraded
                } else {
                    ServerConnectionState.Reachable
                },
            )
        }
        // Both observers are replaced, so uploads and actions of a previously opened route stop
        // flowing into the state.
        observePhotoUploads(routeId)
        observeRouteActions(routeId)
        // Tracking is reconciled only with fresh data fetched online.
        if (_state.value.isOnline && !routeEnvelope.stale) {
            reconcileTrackingServiceForRoute(detail.route, _state.value.driver)
        }
    }

    /**
     * Uses refreshing instead of loading and does nothing when no route is selected. Unlike
     * openRouteWithTarget it handles errors itself and does not report them.
     */
    fun refreshSelectedRoute() {
        val routeId = _state.value.selectedRoute?.id ?: return
        // Bumped before launching, from the shared route detail counter, so an open started later
        // supersedes this refresh.
        val requestGeneration = ++routeDetailRequestGeneration
        viewModelScope.launch {
            _state.update { it.copy(refreshing = true, error = null) }
            val outcome = runCatching {
                if (_state.value.isOnline) {
                    syncRepository.route(routeId)
                } else {
                    syncRepository.routeFromCache(routeId)
                } ?: throw IOException("Szczegóły tej trasy nie zostały zapisane w telefonie.")
            }
            outcome.onSuccess { envelope ->
                if (requestGeneration != routeDetailRequestGeneration) return@onSuccess
                val detail = envelope.value
                photoUploadOutbox.discardConfirmedServerPhotos(detail.route)
                // routeScreenAfterServerRefresh recomputes the screen from the fresh route, and
                // the route is also replaced in place in the routes list.
                _state.update { state ->
                    val nextScreen = routeScreenAfterServerRefresh(state.screen, detail.route)
                    state.copy(
                        screen = nextScreen,
                        selectedRoute = detail.route,
                        error = null,
                        routes = state.routes.map { if (it.id == routeId) detail.route else it },
                        isStale = envelope.stale || !state.isOnline,
                        lastServerSyncAtEpochMillis = envelope.syncedAtEpochMillis
                            ?: state.lastServerSyncAtEpochMillis,
                        serverConnectionState = if (envelope.stale) {
                            ServerConnectionState.Degraded
                        } else {
                            ServerConnectionState.Reachable
                        },
                    )
                }
                if (_state.value.isOnline && !envelope.stale) {
                    reconcileTrackingServiceForRoute(detail.route, _state.value.driver)
                }
            }
            outcome.onFailure { error ->
                if (requestGeneration != routeDetailRequestGeneration) return@onFailure
                // Auth ends the session; other errors go through withApiError.
                if (ApiErrorMapper.map(error).kind == ApiErrorKind.Auth) {
                    handleExpiredSession()
                } else {
                    _state.update { it.withApiError(error) }
                }
            }
            if (requestGeneration == routeDetailRequestGeneration) {
                _state.update { it.copy(refreshing = false) }
            }
        }
    }

    /**
     * The profile opens at once; the leave overview then loads with refreshing rather than
     * loading, so the profile stays usable meanwhile.
     */
    fun openProfile() {
        _state.update {
            it.copy(
                screen = DriverScreen.Profile,
                feedback = null
            )
        }
        // Leave data is only fetched when the feature is enabled and the device is online
        if (DriverLeaveRequestUiRules.isFeatureVisible(_state.value.leaveRequestsConfig) &&
            _state.value.isOnline
        ) {
            viewModelScope.launch {
                loadLeaveOverview(showLoading = false, navigateToList = false)
            }
        }
    }

    fun openDiagnostics() {
        _state.update {
            it.copy(
                screen = DriverScreen.Diagnostics,
                diagnosticsError = null
            )
        }
        refreshDiagnostics()
    }

    // Collects connection, session and configuration details and stores the captured snapshot
    // (or the capture failure) in the UI state.
    fun refreshDiagnostics() {
        viewModelScope.launch {
            // Sets the loading flag and clears the old error. Any previous diagnostics
            // snapshot stays in place until a new one replaces it.
            _state.update {
                it.copy(
                    diagnosticsLoading = true,
                    diagnosticsError = null,
                )
            }

            // One state read feeds every entry, so all values describe the same moment even if the
            // state changes while the list is built.
            val currentState = _state.value
            // The live client's own view, which can differ from the state, for example network
            // availability as seen by realtime versus isOnline.
            val diagnostics = liveSyncClient.diagnostics()
            // Copied under syncHintMutex, the same lock held while handleSyncHint and
            // checkRemoteSyncState change the map.
            val highestAppliedHintVersions = syncHintMutex.withLock {
                highestHintVersions.toMap()
            }

            // Three sections in fixed order: connection and sync, current session, app
            // configuration; labels and values are shown to the user as written here.
            val sections = buildList {
                add(
                    DiagnosticSection(
                        title = "Połączenie i synchronizacja",
                        entries = buildList {
                            add(
                                DiagnosticEntry(
                                    label = "Sieć według aplikacji",
                                    value = if (currentState.isOnline) "online" else "offline",
                                    severity = if (currentState.isOnline) {
                                        DiagnosticSeverity.Good
                                    } else {
                                        DiagnosticSeverity.Error
                                    },
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "Serwer",
                                    value = currentState.serverConnectionState.name,
                                    severity = if (
                                        currentState.serverConnectionState ==
                                        ServerConnectionState.Reachable
                                    ) {
                                        DiagnosticSeverity.Good
                                    } else {
                                        DiagnosticSeverity.Warning
                                    },
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "Realtime",
                                    value = currentState.realtimeConnectionState.name,
                                    severity = if (
                                        currentState.realtimeConnectionState ==
                                        LiveSyncConnectionState.Connected
                                    ) {
                                        DiagnosticSeverity.Good
                                    } else {
                                        DiagnosticSeverity.Warning
                                    },
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "Realtime skonfigurowany",
                                    value = if (diagnostics.configured) "tak" else "nie",
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "Realtime aktywny docelowo",
                                    value = if (diagnostics.desiredActive) "tak" else "nie",
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "Sieć widziana przez realtime",
                                    value = if (
                                        diagnostics.networkAvailable
                                    ) {
                                        "dostępna"
                                    } else {
                                        "niedostępna"
                                    },
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "Aplikacja na pierwszym planie",
                                    value = if (
                                        DriverRuntimeSyncState.foreground
                                    ) {
                                        "tak"
                                    } else {
                                        "nie"
                                    },
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "Foreground klienta realtime",
                                    value = if (
                                        diagnostics.foregroundActive
                                    ) {
                                        "tak"
                                    } else {
                                        "nie"
                                    },
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "WebSocket obsługuje hinty",
                                    value = if (
                                        DriverRuntimeSyncState
                                            .websocketOwnsForegroundHints()
                                    ) {
                                        "tak"
                                    } else {
                                        "nie"
                                    },
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "Socket ID",
                                    value = diagnostics.socketId ?: "brak",
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "Próba reconnect",
                                    value = diagnostics.reconnectAttempt.toString(),
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "Licznik wiadomości",
                                    value = diagnostics.messageVersion.toString(),
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "Ostatnia wiadomość realtime",
                                    value = diagnostics.lastMessageAtEpochMillis
                                        ?.let { Instant.ofEpochMilli(it).toString() }
                                        ?: "brak",
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "Ostatnie rozłączenie",
                                    value = diagnostics.lastDisconnectReason ?: "brak",
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "Dane nieaktualne",
                                    value = if (currentState.isStale) "tak" else "nie",
                                    severity = if (currentState.isStale) {
                                        DiagnosticSeverity.Warning
                                    } else {
                                        DiagnosticSeverity.Good
                                    },
                                ),
                            )
                            add(
                                DiagnosticEntry(
                                    label = "Ostatnia synchronizacja serwera",
                                    value = currentState.lastServerSyncAtEpochMillis
                                        ?.let { Instant.ofEpochMilli(it).toString() }
                                        ?: "brak",
                                ),
                            )
                            // A fixed description built from autoRefreshSeconds; nothing here
                            // schedules any check.
                            add(
                                DiagnosticEntry(
                                    label = "Fallback kontroli",
                                    value = "co ${currentState.autoRefreshSeconds} s bez zdrowego realtime; co 5 min z realtime",
                                ),
                            )
                            // Example: a key "S:-:R" at version 7 shows as "S:-:R=v7"; entries are
                            // joined with ", " and an empty map shows "brak".
                            add(
                                DiagnosticEntry(
                                    label = "Najwyższe odebrane hinty",
                                    value = highestAppliedHintVersions.entries
                                        .sortedWith(DiagnosticKeyComparator())
                                        .joinToString { "${it.key}=v${it.value}" }
                                        .ifBlank { "brak" },
                                ),
                            )
                            // Shows scope and version of the leave hint deferred during a leave
                            // mutation, if there is one.
                            add(
                                DiagnosticEntry(
                                    label = "Oczekujący hint urlopowy",
                                    value = pendingLeaveHint
                                        ?.let {
                                            "${it.scope}, v${it.version}"
                                        }
                                        ?: "brak",
                                ),
                            )
                        },
                    ),
                )

                add(
                    DiagnosticSection(
                        title = "Bieżąca sesja",
                        entries = buildList {
                            add(DiagnosticEntry("Kierowca", currentState.driver?.displayName.orEmpty().ifBlank { "brak" }))
                            add(DiagnosticEntry("ID kierowcy", currentState.driver?.id ?: "brak"))
                            add(DiagnosticEntry("Ekran", currentState.screen.name))
                            add(DiagnosticEntry("Wybrany dzień", currentState.selectedDate))
                            add(DiagnosticEntry("Wybrana trasa", currentState.selectedRoute?.id ?: "brak"))
                            add(DiagnosticEntry("Trasy w pamięci", currentState.routes.size.toString()))
                            add(DiagnosticEntry("Wnioski w pamięci", currentState.leaveRequests.size.toString()))
                            // Compares the registered id with the current driver id; when no
                            // driver is loaded and nothing is registered, both are null and count
                            // as equal.
                            add(
                                DiagnosticEntry(
                                    label = "Push zarejestrowany dla sesji",
                                    value = if (pushTokenRegisteredForDriverId == currentState.driver?.id) {
                                        "tak"
                                    } else {
                                        "nie"
                                    },
                                    severity = if (pushTokenRegisteredForDriverId == currentState.driver?.id) {
                                        DiagnosticSeverity.Good
                                    } else {
                                        DiagnosticSeverity.Warning
                                    },
                                ),
                            )
                            add(DiagnosticEntry("Ostatni komunikat", currentState.feedback ?: "brak"))
                            add(
                                DiagnosticEntry(
                                    label = "Ostatni błąd UI",
                                    value = currentState.error ?: "brak",
                                    severity = if (currentState.error == null) {
                                        DiagnosticSeverity.Good
                                    } else {
                                        DiagnosticSeverity.Warning
                                    },
                                ),
                            )
                        },
                    ),
                )

                add(
                    DiagnosticSection(
                        title = "Konfiguracja aplikacji",
                        entries = buildList {
                            add(DiagnosticEntry("Zakres dni", "${currentState.minRouteDate} – ${currentState.maxRouteDate}"))
                            add(DiagnosticEntry("Galeria", if (currentState.allowGalleryUploads) "włączona" else "wyłączona"))
                            add(DiagnosticEntry("Kończenie kursu", if (currentState.allowRouteCompletion) "włączone" else "wyłączone"))
                            add(DiagnosticEntry("Dokładna lokalizacja zdjęć", if (currentState.requirePreciseLocationForPhotos) "wymagana" else "niewymagana"))
                            add(DiagnosticEntry("Lokalizacja kursu", currentState.routeLocationMode))
                            add(DiagnosticEntry("Wybór kierowcy", if (currentState.routeLocationEnabled) "włączony" else "wyłączony"))
                            add(DiagnosticEntry("Załadunek, zdjęcie", currentState.loadingPhotoRequirement))
                            add(DiagnosticEntry("Załadunek, tonaż", currentState.loadingWeightRequirement))
                            add(DiagnosticEntry("Rozładunek, zdjęcie", currentState.unloadingPhotoRequirement))
                            add(DiagnosticEntry("Rozładunek, tonaż", currentState.unloadingWeightRequirement))
                            add(DiagnosticEntry("Powiadomienia o trasach", if (currentState.notifyNewRoutes) "włączone" else "wyłączone"))
                            add(DiagnosticEntry("Pasek aktywnego kursu", if (currentState.routeProgressNotificationEnabled) "włączony" else "wyłączony"))
                            add(DiagnosticEntry("Motyw", currentState.themeMode.name))
                            add(
                                DiagnosticEntry(
                                    label = "Wnioski urlopowe",
                                    value = if (currentState.leaveRequestsConfig?.enabled == true) "włączone" else "wyłączone",
                                ),
                            )
                        },
                    ),
                )
            }

            // The sections go to the snapshot provider; a throw there takes the failure branch.
            runCatching {
                diagnosticSnapshotProvider.capture(sections)
            }.onSuccess { snapshot ->
                _state.update {
                    it.copy(
                        diagnosticsLoading = false,
                        diagnostics = snapshot,
                        diagnosticsError = null,
                    )
                }
            }.onFailure { failure ->
                reportHandledException("diagnostics_snapshot", failure)
                // On failure, diagnostics is not touched, so the last successful snapshot
                // remains next to the error text.
                _state.update {
                    it.copy(
                        diagnosticsLoading = false,
                        diagnosticsError = "Nie udało się zebrać wszystkich danych: ${failure.message ?: failure.javaClass.simpleName}",
                    )
                }
            }
        }
    }

    /**
     * Blocked offline. The state follows the preference returned by the server, not the requested
     * value, and the permission warning is cleared first.
     */
    fun updateNewRouteNotifications(enabled: Boolean) {
        if (!_state.value.isOnline) {
            _state.update {
                it.copy(error = "Zmiana powiadomień wymaga połączenia z internetem.")
            }
            return
        }

        viewModelScope.launch {
            _state.update {
                it.copy(
                    notificationPermissionDenied = false,
                    error = null
                )
            }

            runCatching { repository.updateNotificationPreferences(enabled) }
                .onSuccess { preferences ->
                    _state.update {
                        it.copy(
                            notifyNewRoutes = preferences.notifyNewRoutes,
                            feedback = if (preferences.notifyNewRoutes) {
                                "Powiadomienia o nowych kursach są włączone."
                            } else {
                                "Powiadomienia o nowych kursach są wyłączone."
                            },
                            error = null
                        )
                    }
                }
                .onFailure { throwable ->
                    _state.update { current ->
                        current.withApiError(throwable)
                    }
                }
        }
    }

    /**
     * Local only: turns the new-route toggle off without calling the server and shows a settings
     * hint.
     */
    fun markNotificationPermissionDenied() {
        _state.update {
            it.copy(
                notifyNewRoutes = false,
                notificationPermissionDenied = true,
                error = "Aby otrzymywać powiadomienia o nowych kursach, włącz powiadomienia w ustawieniach aplikacji."
            )
        }
    }

    /**
     * Unlike the denied case the toggle stays on, because notifications are enabled in the app but
     * Android blocks them.
     */
    fun markNotificationPermissionBlocked() {
        _state.update {
            it.copy(
                notificationPermissionDenied = true,
                error = "Powiadomienia są włączone w aplikacji, ale Android blokuje ich wyświetlanie. Włącz powiadomienia w ustawieniach aplikacji."
            )
        }
    }

    fun clearNotificationPermissionWarning() {
        _state.update {
            // Matching is a case-insensitive search for "powiadom", so both messages set above and
            // the offline message of updateNewRouteNotifications are all cleared by it.
            it.copy(
                notificationPermissionDenied = false,
                // Only a notification-related error is cleared; any other error stays visible.
                error = if (it.error?.contains("powiadom", ignoreCase = true) == true) null else it.error
            )
        }
    }

    /**
     * Optimistic: the state changes at once and is persisted afterwards; a failed write shows an
     * error, but the state is not rolled back.
     */
    fun setThemeMode(themeMode: AppThemeMode) {
        _state.update { it.copy(themeMode = themeMode) }
        viewModelScope.launch {
            runCatching { appPreferencesStore.setThemeMode(themeMode) }
                .onFailure { throwable ->
                    _state.update { current ->
                        current.withApiError(throwable)
                    }
                }
        }
    }

    /**
     * Same optimistic pattern as setThemeMode.
     */
    fun setRouteProgressNotificationEnabled(enabled: Boolean) {
        _state.update { it.copy(routeProgressNotificationEnabled = enabled) }
        viewModelScope.launch {
            runCatching { appPreferencesStore.setRouteProgressNotificationEnabled(enabled) }
                .onFailure { throwable ->
                    _state.update { current ->
                        current.withApiError(throwable)
                    }
                }
        }
    }

    /**
     * Only the Optional location mode lets the driver toggle tracking; other modes ignore the
     * call. Tracking is reconciled from the updated state before the preference is saved.
     */
    fun setRouteLocationEnabled(enabled: Boolean) {
        if (_state.value.routeLocationMode != RouteLocationMode.Optional) {
            return
        }
        _state.update { it.copy(routeLocationEnabled = enabled, error = null) }
        reconcileTrackingServiceFromState()
        viewModelScope.launch {
            runCatching { appPreferencesStore.setRouteLocationEnabled(enabled) }
                .onFailure { throwable ->
                    _state.update { current -> current.withApiError(throwable) }
                }
        }
    }

    /**
     * Needs a loaded driver and tracking allowed; when no route is in progress, nothing starts.
     */
    fun onLocationPermissionGranted() {
        val current = _state.value
        val driver = current.driver ?: return
        if (!shouldTrackRouteLocation(
                current.routeLocationMode,
                current.routeLocationEnabled,
                hasLocationPermission(),
            )
        ) {
            return
        }
        // Prefer the selected route if it is in progress, otherwise the first in-progress route.
        val activeRoute = current.displaySelectedRoute
            ?.takeIf { it.driverLifecycleStatus() == "W TRAKCIE" }
            ?: current.displayRoutes.firstOrNull { it.driverLifecycleStatus() == "W TRAKCIE" }
            ?: return
        // The service also receives the route progress notification preference held in state.
        ActiveRouteTrackingService.start(
            getApplication<Application>(),
            activeRoute,
            driver,
            current.routeProgressNotificationEnabled,
        )
    }

    fun openPhotoQueue() {
        _state.update {
            it.copy(
                screen = DriverScreen.PhotoQueue,
                feedback = null,
            )
        }
    }

    /**
     * Online, the list loads with navigation, so the screen changes only once the list has loaded;
     * offline, the list already held in state is shown at once with a notice.
     */
    fun openLeaveRequests() {
        if (!DriverLeaveRequestUiRules.isFeatureVisible(_state.value.leaveRequestsConfig)) return
        if (_state.value.isOnline) {
            viewModelScope.launch {
                loadLeaveRequests(showLoading = true, navigateToList = true)
            }
            return
        }
        _state.update {
            it.copy(
                screen = DriverScreen.LeaveRequests,
                feedback = "Wnioski urlopowe są dostępne tylko online. Pokazujemy dane zapisane w tej sesji.",
            )
        }
    }

    /**
     * Background reload without navigation; offline it only sets a notice.
     */
    fun refreshLeaveRequests() {
        if (!DriverLeaveRequestUiRules.isFeatureVisible(_state.value.leaveRequestsConfig)) return
        if (_state.value.isOnline) {
            viewModelScope.launch {
                loadLeaveRequests(showLoading = false, navigateToList = false)
            }
            return
        }
        _state.update {
            it.copy(
                feedback = "Odświeżenie wniosków wymaga połączenia z internetem.",
            )
        }
    }

    /**
     * Same as loadLeaveOverview; the result tells whether the request list loaded.
     */
    private suspend fun loadLeaveRequests(
        showLoading: Boolean,
        navigateToList: Boolean,
    ): Boolean {
        return loadLeaveOverview(
            showLoading = showLoading,
            navigateToList = navigateToList,
        )
    }

    /**
     * Loads the request list and the leave summary in parallel and applies each result on its own.
     * Returns true only when the list loaded, which handleSyncHint and consumePendingLeaveHint use
     * to decide whether to save the leave scope.
     */
    private suspend fun loadLeaveOverview(
        showLoading: Boolean,
        navigateToList: Boolean,
    ): Boolean {
        _state.update {
            it.copy(
                loading = showLoading,
                refreshing = !showLoading,
                feedback = null,
                error = null,
            )
        }

        // coroutineScope waits for both; each delivers a Result, handled one after the other
        // below.
        val (requests, leaveBalance) = coroutineScope {
            val requestsDeferred = async { fetchLeaveRequests(this@DriverViewModel) }
            val balanceDeferred = async { loadLeaveSummary() }
            requestsDeferred.await() to balanceDeferred.await()
        }

        // A loaded list is merged through withLoadedLeaveRequests; a failure sets the error.
        requests.onSuccess { loadedRequests ->
            _state.update { currentState ->
                currentState.withLoadedLeaveRequests(
                    requests = loadedRequests,
                    navigateToList = navigateToList,
                )
            }
        }.onFailure { error ->
            _state.update { currentState ->
                currentState.withApiError(error)
            }
        }

        // A new summary also drops the forecast on the add screen, so a forecast computed on the
        // old balance is not shown next to the new one.
        leaveBalance.onSuccess { summary ->
            _state.update { currentState ->
                currentState.copy(
                    leaveSummary = summary,
                    leaveForecast = if (currentState.screen == DriverScreen.AddLeaveRequest) null else currentState.leaveForecast,
                )
            }
        }.onFailure { error ->
            if (requests.isSuccess) {
                // A summary failure becomes only feedback, and only when the list loaded; if both
                // failed, the list's error is the one shown.
                val message = ApiErrorMapper.map(error).message
                _state.update { currentState ->
                    currentState.copy(
                        feedback = "Nie udało się odświeżyć salda urlopu. $message",
                    )
                }
            }
        }

        // Both flags are cleared after either outcome, whichever one showLoading had set.
        _state.update { currentState ->
            currentState.copy(
                loading = false,
                refreshing = false,
            )
        }
        return requests.isSuccess
    }

    /**
     * Offline, a copy already held in state is shown with a notice, and the screen stays put if
     * there is none; online, the request and its documents are fetched.
     */
    fun openLeaveRequest(id: String) {
        if (!DriverLeaveRequestUiRules.isFeatureVisible(_state.value.leaveRequestsConfig)) return
        if (!_state.value.isOnline) {
            val cachedRequest = _state.value.leaveRequests.firstOrNull { it.id == id }
            _state.update {
                it.copy(
                    selectedLeaveRequest = cachedRequest ?: it.selectedLeaveRequest,
                    screen = if (cachedRequest != null) DriverScreen.LeaveRequestDetail else it.screen,
                    feedback = "Szczegóły wniosku wymagają połączenia z internetem.",
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null, feedback = null) }
            // The request and its attachment list are fetched independently; a failed list still shows the request.
            val (requestResult, attachmentsResult) = loadLeaveRequestWithDocuments(this@DriverViewModel, id)
            // Only a failed request fetch is an error; a failed document list leaves an empty list
            // plus a notice.
            requestResult.onSuccess { request ->
                _state.update {
                    it.copy(
                        selectedLeaveRequest = request,
                        leaveDocuments = attachmentsResult.getOrDefault(emptyList()),
                        screen = DriverScreen.LeaveRequestDetail,
                        feedback = attachmentsResult.exceptionOrNull()?.let { error ->
                            "Nie udało się pobrać listy dokumentów. ${ApiErrorMapper.map(error).message}"
                        },
                    )
                }
            }.onFailure { error ->
                _state.update { it.withApiError(error) }
            }
            _state.update { it.copy(loading = false) }
        }
    }

    /**
     * The draft needs leave types from the summary; when none are held the summary is fetched
     * first, and the draft starts only if that fetch succeeds.
     */
    fun openAddLeaveRequest() {
        val leaveConfig = _state.value.leaveRequestsConfig
        if (!DriverLeaveRequestUiRules.isFeatureVisible(leaveConfig)) return
        if (!_state.value.isOnline) {
            _state.update {
                it.copy(feedback = "Złożenie wniosku urlopowego wymaga połączenia z internetem.")
            }
            return
        }
        val types = _state.value.leaveSummary?.availableTypes.orEmpty()
        if (types.isEmpty()) {
            viewModelScope.launch {
                _state.update { it.copy(loading = true, feedback = null) }
                runCatching { repository.leaveSummary() }
                    .onSuccess { summary ->
                        _state.update { it.copy(loading = false, leaveSummary = summary) }
                        beginLeaveRequestDraft(leaveConfig)
                    }
                    .onFailure { error ->
                        _state.update { current -> current.withApiError(error).copy(loading = false) }
                    }
            }
            return
        }
        beginLeaveRequestDraft(leaveConfig)
    }

    /**
     * Fallbacks: with no types in the summary the type comes from the config, then "URLOP"; the
     * mode falls back to "days".
     */
    private fun beginLeaveRequestDraft(leaveConfig: LeaveRequestsConfig?) {
        // LocalDate.toString gives ISO yyyy-MM-dd, the form that the date string comparisons and
        // parsing below rely on.
        val today = LocalDate.now().toString()
        val firstType = _state.value.leaveSummary?.availableTypes?.firstOrNull()
        val type = firstType?.value ?: leaveConfig?.types?.firstOrNull() ?: "URLOP"
        val mode = firstType?.requestModes?.firstOrNull() ?: "days"
        _state.update {
            // A fresh idempotency key marks the draft as new; back() uses a non-blank key to
            // return from the calendar to the form.
            it.copy(
                screen = DriverScreen.AddLeaveRequest,
                leaveRequestDateFrom = today,
                leaveRequestDateTo = today,
                leaveRequestType = type,
                leaveRequestMode = mode,
                leaveRequestHoursText = "",
                leaveRequestDetails = buildMap {
                    // settlementMode is prefilled from the mode only for types that list it as
                    // required.
                    if (firstType?.requiredFields.orEmpty().contains("settlementMode")) {
                        put("settlementMode", mode)
                    }
                },
                leaveRequestIdempotencyKey = UUID.randomUUID().toString(),
                leaveRequestNote = "",
                leaveForecast = null,
                error = null,
                feedback = null,
            )
        }
    }

    /**
     * Changing the type resets mode, hours and every detail field and invalidates the forecast; a
     * type not found in the summary falls back to the "days" mode.
     */
    fun updateLeaveRequestType(type: String) {
        val selectedType = _state.value.leaveSummary?.availableTypes.orEmpty().firstOrNull { it.value == type }
        val mode = selectedType?.requestModes?.firstOrNull() ?: "days"
        _state.update {
            it.copy(
                leaveRequestType = type,
                leaveRequestMode = mode,
                leaveRequestHoursText = "",
                leaveRequestDetails = buildMap {
                    if (selectedType?.requiredFields.orEmpty().contains("settlementMode")) {
                        put("settlementMode", mode)
                    }
                },
                leaveForecast = null,
                feedback = null,
            )
        }
    }

    /**
     * Ignores a mode the selected type does not offer, and any mode when the type is unknown.
     * Switching to "hours" collapses the range to dateFrom and keeps the hours text; any other
     * mode clears it. Other detail fields are kept.
     */
    fun updateLeaveRequestMode(mode: String) {
        val selectedType = selectedLeaveRequestType() ?: return
        if (selectedType.requestModes.contains(mode).not()) return
        _state.update {
            it.copy(
                leaveRequestMode = mode,
                leaveRequestDateTo = if (mode == "hours") it.leaveRequestDateFrom else it.leaveRequestDateTo,
                leaveRequestHoursText = if (mode == "hours") it.leaveRequestHoursText else "",
                leaveRequestDetails = if (selectedType.requiredFields.contains("settlementMode")) {
                    it.leaveRequestDetails + ("settlementMode" to mode)
                } else {
                    it.leaveRequestDetails
                },
                leaveForecast = null,
                feedback = null,
            )
        }
    }

    /**
     * Keeps digits and separators, at most 5 characters, and invalidates the forecast. Example:
     * "7,5 h" becomes "7,5".
     */
    fun updateLeaveRequestHours(value: String) {
        _state.update {
            it.copy(
                leaveRequestHoursText = value
                    .filter { ch -> ch.isDigit() || ch == ',' || ch == '.' }
                    .take(5),
                leaveForecast = null,
            )
        }
    }

    fun updateLeaveRequestDetail(field: String, value: String) {
        _state.update {
            it.copy(
                leaveRequestDetails = it.leaveRequestDetails + (field to value),
                leaveForecast = null,
            )
        }
    }

    /**
     * The note is not sent with the forecast request, so changing it keeps the forecast.
     */
    fun updateLeaveRequestNote(value: String) {
        _state.update { it.copy(leaveRequestNote = value) }
    }

    /**
     * Unparseable or past dates are ignored. Example: anchor on day D and a click on D-3 gives D-3
     * to D; afterwards the anchor is null, so a third click starts a new one-day range.
     */
    fun selectLeaveCalendarDate(date: String) {
        val selected = runCatching { LocalDate.parse(date) }.getOrNull() ?: return
        if (selected.isBefore(LocalDate.now())) return
        _state.update { current ->
            val anchor = current.leaveCalendarSelectionAnchor
            if (current.leaveCalendarHasSelection && anchor != null) {
                // Second click closes the range started at the anchor date.
                val start = LocalDate.parse(anchor)
                val from = minOf(start, selected).toString()
                val to = maxOf(start, selected).toString()
                current.copy(
                    leaveRequestDateFrom = from,
                    leaveRequestDateTo = to,
                    leaveCalendarSelectionAnchor = null,
                    leaveCalendarHasSelection = true,
                    error = null,
                )
            } else {
                current.copy(
                    leaveRequestDateFrom = date,
                    leaveRequestDateTo = date,
                    leaveCalendarSelectionAnchor = date,
                    leaveCalendarHasSelection = true,
                    error = null,
                )
            }
        }
    }

    /**
     * In hours mode the range is collapsed to its first day before returning to the form.
     */
    fun continueAddLeaveRequestFromCalendar() {
        val current = _state.value
        if (!current.leaveCalendarHasSelection) {
            _state.update { it.copy(error = "Wybierz termin urlopu w kalendarzu.") }
            return
        }
        _state.update {
            it.copy(
                screen = DriverScreen.AddLeaveRequest,
                leaveRequestDateTo = if (it.leaveRequestMode == "hours") it.leaveRequestDateFrom else it.leaveRequestDateTo,
                leaveForecast = null,
                error = null,
            )
        }
    }

    /**
     * The calendar loads only on the first visit, while nothing has been loaded yet.
     */
    fun reopenLeaveCalendarFromDraft() {
        if (!DriverLeaveRequestUiRules.isFeatureVisible(_state.value.leaveRequestsConfig)) return
        _state.update { it.copy(screen = DriverScreen.LeaveCalendar, error = null) }
        if (_state.value.leaveCalendarLoadedUntil == null) {
            loadMoreLeaveCalendarMonths(reset = true)
        }
    }

    /**
     * Checks run in order: online and not already loading (silent return), a chosen date range, a
     * known type, filled required details, and a positive hour count in hours mode; each failure
     * shows one error and stops. settlementMode is skipped because the draft fills it from the
     * mode.
     */
    fun refreshLeaveForecast() {
        val current = _state.value
        if (!current.isOnline || current.leaveForecastLoading) return
        if (!current.leaveCalendarHasSelection) {
            _state.update { it.copy(error = "Najpierw wybierz termin nieobecności.") }
            return
        }
        val type = selectedLeaveRequestType() ?: run {
            _state.update { it.copy(error = "Wybierz rodzaj nieobecności.") }
            return
        }
        val missingRequired = type.requiredFields
            .filterNot { it == "settlementMode" }
            .firstOrNull { current.leaveRequestDetails[it].isNullOrBlank() }
        if (missingRequired != null) {
            _state.update {
                it.copy(
                    error = "Uzupełnij pole „${DriverLeaveRequestUiRules.fieldLabel(missingRequired)}”.",
                )
            }
            return
        }
        // Null outside hours mode; in hours mode null means unparseable or under one minute.
        val minutes = requestedLeaveMinutes(current)
        if (current.leaveRequestMode == "hours" && minutes == null) {
            _state.update {
                it.copy(error = "Wpisz liczbę godzin, o które chcesz wnioskować.")
            }
            return
        }
        viewModelScope.launch {
            // The request uses the state captured before launching, so edits made after the tap
            // are not included.
            val request = current
            // The old forecast is cleared first, so none is shown while loading or after a
            // failure.
            _state.update { it.copy(leaveForecast = null, leaveForecastLoading = true) }
            runCatching {
                repository.leaveForecast(
                    dateFrom = request.leaveRequestDateFrom,
                    dateTo = request.leaveRequestDateTo,
                    type = request.leaveRequestType,
                    requestMode = request.leaveRequestMode,
                    requestedQuantity = minutes,
                    details = request.leaveRequestDetails,
                )
            }.onSuccess { forecast ->
                _state.update { it.copy(leaveForecast = forecast) }
            }.onFailure { error ->
                _state.update { it.withApiError(error) }
            }
            _state.update { it.copy(leaveForecastLoading = false) }
        }
    }

    // Loads the leave calendar in six-month windows, either from today or
    // continuing after the last loaded day, and merges the result into the state.
    fun loadMoreLeaveCalendarMonths(reset: Boolean) {
        val current = _state.value
        if (!DriverLeaveRequestUiRules.isFeatureVisible(current.leaveRequestsConfig) ||
            current.leaveCalendarLoading
        ) {
            return
        }
        if (!current.isOnline) {
            _state.update {
                it.copy(error = "Kalendarz urlopów wymaga połączenia z internetem.")
            }
            return
        }
        val loadedUntil = current.leaveCalendarLoadedUntil
        // Continues the day after the loaded end; on reset or with an unparseable end it starts
        // from today.
        val from = if (!reset && loadedUntil != null) {
            runCatching { LocalDate.parse(loadedUntil).plusDays(1) }
                .getOrDefault(LocalDate.now())
        } else {
            LocalDate.now()
        }
        // Each window spans six months minus one day. Example: a window starting on the 1st of a
        // month ends on the last day of the fifth month after it.
        val to = from.plusMonths(6).minusDays(1)
        // Responses from requests superseded by a newer one are ignored.
        val generation = ++leaveCalendarRequestGeneration
        viewModelScope.launch {
            // Reset clears both the entries and the loaded end when the coroutine starts, before
            // the request is sent.
            _state.update { s ->
                s.copy(
                    leaveCalendarEntries = if (reset) emptyList() else s.leaveCalendarEntries,
                    leaveCalendarLoading = true,
                    leaveCalendarLoadedUntil = if (reset) null else s.leaveCalendarLoadedUntil
                )
            }
            runCatching { repository.leaveCalendar(from.toString(), to.toString()) }
                .onSuccess { entries ->
                    if (generation == leaveCalendarRequestGeneration) {
                        // Merged entries are deduplicated by id, keeping the first occurrence, and
                        // sorted by dateFrom as text, then by id; the loaded end moves to the
                        // window end.
                        _state.update { s ->
                            s.copy(
                                leaveCalendarEntries = (s.leaveCalendarEntries + entries)
                                    .distinctBy { it.id }
                                    .sortedWith(
                                        compareBy<DriverLeaveCalendarEntryDto> { it.dateFrom }
                                            .thenBy { it.id }
                                    ),
                                leaveCalendarLoading = false,
                                leaveCalendarLoadedUntil = to.toString()
                            )
                        }
                    }
                }
                .onFailure { error ->
                    if (generation == leaveCalendarRequestGeneration) {
                        // A failure keeps earlier entries and the loaded end, so the next call
                        // asks for the same window again.
                        _state.update { it.withApiError(error).copy(leaveCalendarLoading = false) }
                    }
                }
        }
    }

    /**
     * Checks run in order: feature visible, online, a forecast exists, the balance is sufficient,
     * the mutex is free, and dateFrom is not in the past.
     */
    fun submitLeaveRequest() {
        val snapshot = _state.value
        if (!DriverLeaveRequestUiRules.isFeatureVisible(snapshot.leaveRequestsConfig)) return
        if (!snapshot.isOnline) {
            _state.update { it.copy(error = "Wysłanie wniosku wymaga połączenia z internetem.") }
            return
        }
        val forecast = snapshot.leaveForecast
        if (forecast == null) {
            _state.update {
                it.copy(error = "Najpierw wybierz \u201eSprawdź wniosek\u201d, aby zobaczyć jego podsumowanie.")
            }
            return
        }
        if (!forecast.sufficientBalance) {
            _state.update {
                it.copy(error = "Nie możesz wysłać tego wniosku, ponieważ dostępne saldo jest za małe.")
            }
            return
        }
        // Another leave mutation is already running.
        if (!leaveMutationMutex.tryLock()) return
        // Comparing ISO date strings orders them like the dates themselves. The lock is already
        // held at this point, so this early exit must release it.
        if (snapshot.leaveRequestDateFrom < LocalDate.now().toString()) {
            _state.update { it.copy(error = "Data od nie może być z przeszłości.") }
            leaveMutationMutex.unlock()
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, feedback = null, error = null) }
            try {
                runCatching {
                    // A blank idempotency key is replaced with a random one, so the request always
                    // carries a key.
                    repository.createLeaveRequest(
                        snapshot.leaveRequestDateFrom,
                        snapshot.leaveRequestDateTo,
                        snapshot.leaveRequestType,
                        snapshot.leaveRequestMode,
                        requestedLeaveMinutes(snapshot),
                        snapshot.leaveRequestDetails,
                        snapshot.leaveRequestIdempotencyKey.ifBlank { UUID.randomUUID().toString() },
                        snapshot.leaveRequestNote.takeIf { it.isNotBlank() },
                    )
                }.onSuccess { created ->
                    // Reload the request list and the balance summary after the new request is stored.
                    // Both reloads run in parallel and never throw: a failed list falls back to the
                    // created request, and a failed summary load becomes null, so the previous
                    // summary is kept below.
                    val (requests, summary) = refreshAfterSubmit(this@DriverViewModel, created)
                    // On success the new request is selected and its detail screen opens; the
                    // notice depends on whether the balance still needs confirming.
                    _state.update {
                        it.copy(
                            screen = DriverScreen.LeaveRequestDetail,
                            leaveSummary = summary ?: it.leaveSummary,
                            leaveRequests = requests,
                            selectedLeaveRequest = created,
                            feedback = if (created.balanceConfigurationRequired) {
                                "Wniosek zapisano. Kadry muszą jeszcze potwierdzić saldo, zanim będzie można go zaakceptować."
                            } else {
                                "Gotowe. Wniosek został wysłany i odpowiednia część salda jest już zarezerwowana."
                            },
                            error = null,
                        )
                    }
                }.onFailure { error ->
                    _state.update { it.withApiError(error) }
                }
                _state.update { it.copy(loading = false) }
            } finally {
                // Released before the pending hint is replayed, so leave hints arriving from then
                // on are handled directly instead of deferred.
                leaveMutationMutex.unlock()
                consumePendingLeaveHint()
            }
        }
    }

    /**
     * Offline use and an upload already running are rejected. On success the document type leaves
     * the request's missing types in both the selected copy and the list, and the returned
     * document replaces any held one of the same type, sorted by type.
     */
    fun uploadSelectedLeaveDocument(documentType: String, uri: Uri) {
        val selectedRequest = _state.value.selectedLeaveRequest ?: return
        if (!_state.value.isOnline) {
            _state.update { it.copy(error = "Dodanie dokumentu wymaga połączenia z internetem.") }
            return
        }
        if (_state.value.leaveDocumentUploading) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    leaveDocumentUploading = true,
                    error = null,
                    feedback = null,
                )
            }
            runCatching { repository.uploadLeaveDocument(selectedRequest.id, documentType, uri) }
                .onSuccess { uploaded ->
                    _state.update { current ->
                        val updatedRequest = current.selectedLeaveRequest?.copy(
                            missingDocumentTypes = current.selectedLeaveRequest.missingDocumentTypes - documentType,
                        )
                        current.copy(
                            selectedLeaveRequest = updatedRequest,
                            leaveRequests = current.leaveRequests.map { request ->
                                if (request.id == updatedRequest?.id) updatedRequest else request
                            },
                            leaveDocuments = (current.leaveDocuments.filterNot { it.documentType == uploaded.documentType } + uploaded)
                                .sortedBy { it.documentType },
                            feedback = "Dokument został bezpiecznie dołączony do wniosku.",
                            error = null,
                        )
                    }
                }
                .onFailure { error -> _state.update { it.withApiError(error) } }
            _state.update { it.copy(leaveDocumentUploading = false) }
        }
    }

    /**
     * Null when no summary is loaded or the draft's type is not among its available types.
     */
    private fun selectedLeaveRequestType(): LeaveRequestTypeDto? =
        _state.value.leaveSummary?.availableTypes?.firstOrNull { it.value == _state.value.leaveRequestType }

    /**
     * Converts the hours text to whole minutes, truncating. Example: "7,5" gives 450; "0,01" gives
     * 0 and so returns null, like unparseable text; any other mode returns null.
     */
    private fun requestedLeaveMinutes(state: DriverUiState): Int? {
        if (state.leaveRequestMode != "hours") return null
        val hours = state.leaveRequestHoursText.replace(',', '.').toDoubleOrNull() ?: return null
        val minutes = (hours * 60).toInt()
        return minutes.takeIf { it > 0 }
    }

    /**
     * Passes the held version to the server; a missing dateFrom is checked as an empty string.
     * Shares leaveMutationMutex with submit, so only one leave mutation runs at a time.
     */
    fun cancelSelectedLeaveRequest() {
        val request = _state.value.selectedLeaveRequest ?: return
        if (!_state.value.isOnline) {
            _state.update { it.copy(error = "Anulowanie wniosku wymaga połączenia z internetem.") }
            return
        }
        if (!DriverLeaveRequestUiRules.canCancel(request.status, request.dateFrom ?: "")) return
        if (!leaveMutationMutex.tryLock()) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true, feedback = null, error = null) }
            try {
                runCatching { repository.cancelLeaveRequest(request.id, request.version) }
                    .onSuccess { cancelled ->
                        val summary = runCatching { repository.leaveSummary() }.getOrNull()
                        // A failed summary reload keeps the previous summary; the returned request
                        // replaces its copy in the list and becomes selected.
                        _state.update { current ->
                            current.copy(
                                leaveSummary = summary ?: current.leaveSummary,
                                leaveRequests = current.leaveRequests.map { if (it.id == cancelled.id) cancelled else it },
                                selectedLeaveRequest = cancelled,
                                feedback = if (cancelled.status == "cancel_requested") {
                                    "Anulowanie wysłane do decyzji."
                                } else {
                                    "Wniosek został anulowany."
                                },
                                error = null
                            )
                        }
                    }
                    .onFailure { error ->
                        val apiError = ApiErrorMapper.map(error)
                        // Only the conflict code "leave_request_stale" triggers the reload; any
                        // other conflict is shown like a normal error. The merge keeps other
                        // requests and replaces the selected one only if the reloaded version is
                        // not older.
                        if (apiError.kind == ApiErrorKind.Conflict && apiError.code == "leave_request_stale") {
                            // The request was changed elsewhere: reload it and show its current state.
                            runCatching { repository.leaveRequest(request.id) }
                                .onSuccess { latest ->
                                    _state.update {
                                        it.withLoadedLeaveRequests(listOf(latest), false)
                                            .copy(error = "Wniosek został wcześniej zmieniony. Pokazujemy aktualny stan.")
                                    }
                                }
                                .onFailure { reloadError ->
                                    _state.update { it.withApiError(reloadError) }
                                }
                        } else {
                            _state.update { it.withApiError(error) }
                        }
                    }
                _state.update { it.copy(loading = false) }
            } finally {
                leaveMutationMutex.unlock()
                consumePendingLeaveHint()
            }
        }
    }

    /**
     * Returns the enqueue job, or null when no route is selected or the route is not active on the
     * selected date. A placeholder in preparingPhotoUploads covers the time the outbox needs to
     * enqueue.
     */
    fun uploadPhoto(
        uri: Uri,
        source: String,
        metadata: PhotoUploadMetadata = PhotoUploadMetadata(),
        stage: String,
        workflowStepId: String? = null,
        workflowDocumentId: String? = null
    ): Job? {
        val current = _state.value
        val route = current.selectedRoute ?: return null
        val workflow = current.routeWorkflow
        if (!routeIsActiveToday(route, current.selectedDate)) {
            _state.update {
                it.copy(error = "Zdjęcia możesz dodać tylko w zaplanowanym zakresie kursu.")
            }
            return null
        }
        val upload = PreparingPhotoUpload(
            id = UUID.randomUUID().toString(),
            routeId = route.id,
            uri = uri,
            stage = stage,
            workflowStepId = workflowStepId,
            workflowDocumentId = workflowDocumentId
        )
        // Added synchronously, before the coroutine starts, and removed by its own id.
        _state.update { it.copy(preparingPhotoUploads = it.preparingPhotoUploads + upload) }
        return viewModelScope.launch {
            try {
                runCatching {
                    // The workflow version captured before launching is stored with the upload;
                    // enqueue failures are shown as errors.
                    photoUploadOutbox.enqueue(
                        route.id,
                        uri,
                        source,
                        metadata,
                        stage,
                        workflow?.version,
                        workflowStepId,
                        workflowDocumentId
                    )
                }.onFailure { error ->
                    _state.update { it.withApiError(error) }
                }
            } finally {
                // The placeholder is dropped whether or not enqueueing succeeded.
                _state.update { st -> st.copy(preparingPhotoUploads = st.preparingPhotoUploads.filterNot { it.id == upload.id }) }
            }
        }
    }

    /**
     * Checks run in order: required location permission, then the start window; the first failure
     * shows its error. Without a workflow, when the loading photo is hidden but the weight is
     * shown, the photo step is skipped and LoadingWeight opens directly.
     */
    fun openStartRoute() {
        val current = _state.value
        val route = current.selectedRoute ?: return
        if (routeStartRequiresLocationPermission(current.routeLocationMode, hasLocationPermission())) {
            _state.update {
                it.copy(error = "Lokalizacja jest wymagana, aby rozpocząć kurs.")
            }
            return
        }
        if (!canStartRouteFromDriverApp(route, current.selectedDate)) {
            _state.update {
                it.copy(error = "Załadunek nie jest dostępny poza zaplanowanym zakresem kursu.")
            }
            return
        }
        val screen = if (current.routeWorkflow != null) {
            DriverScreen.StartRoute
        } else if (!routeStageRequirementIsVisible(current.loadingPhotoRequirement) &&
            routeStageRequirementIsVisible(current.loadingWeightRequirement)
        ) {
            DriverScreen.LoadingWeight
        } else {
            DriverScreen.StartRoute
        }
        // Weight text and completed steps are reset, and notes are prefilled from the route's
        // loading notes.
        _state.update {
            it.copy(
                screen = screen,
                routeStageWeightText = "",
                routeStageNotesText = route.loadingNotes.orEmpty(),
                routeStageCompletedStepIds = emptySet(),
                error = null
            )
        }
    }

    fun openLoadingWeight() {
        val current = _state.value
        val route = current.selectedRoute ?: return
        // The blocker counts server photos of the loading stage and usable queued loading uploads;
        // weight text is then prefilled from the route while notes are kept.
        val blocker = loadingPhotosSubmitBlocker(
            submittedPhotos = routePhotosForStage(route.photos, "loading").size,
            readyUploads = routeStageUsableUploads(current.photoUploads.filter { normalizedRoutePhotoStage(it.stage) == "loading" }).size,
            loadingRequirement = current.loadingPhotoRequirement
        )
        if (blocker != null) {
            _state.update {
                it.copy(error = blocker)
            }
            return
        }
        _state.update {
            it.copy(
                screen = DriverScreen.LoadingWeight,
                routeStageWeightText = route.loadingWeight?.toString().orEmpty(),
                error = null
            )
        }
    }

    fun openFinishRoute() {
        val current = _state.value
        val route = current.selectedRoute ?: return
        // Unloading opens only where canFinishRouteFromDriverApp agrees; the unloading values are
        // prefilled and completed steps reset.
        if (!canFinishRouteFromDriverApp(route, current.selectedDate)) {
            _state.update {
                it.copy(error = "Rozładunek jest dostępny w dniu zaplanowanego rozładunku.")
            }
            return
        }
        _state.update {
            it.copy(
                screen = DriverScreen.FinishRoute,
                routeStageWeightText = route.unloadingWeight?.toString().orEmpty(),
                routeStageNotesText = route.unloadingNotes.orEmpty(),
                routeStageCompletedStepIds = emptySet(),
                error = null
            )
        }
    }

    fun updateRouteStageWeight(value: String) {
        // Keep only digits and decimal separators, at most 8 characters.
        val cleaned = value.filter { it.isDigit() || it == ',' || it == '.' }.take(8)
        // Turning the text into tons happens at submit time, in parseRouteWeightTons.
        _state.update { it.copy(routeStageWeightText = cleaned) }
    }

    fun updateRouteStageNotes(value: String) {
        _state.update { it.copy(routeStageNotesText = normalizeRouteStageNotes(value)) }
    }

    /**
     * Completed steps form a set, so marking a step twice or unmarking an absent one changes
     * nothing.
     */
    fun toggleRouteStageStep(stepId: String, completed: Boolean) {
        _state.update { state ->
            state.copy(
                routeStageCompletedStepIds = if (completed) {
                    state.routeStageCompletedStepIds + stepId
                } else {
                    state.routeStageCompletedStepIds - stepId
                }
            )
        }
    }

    /**
     * Picks the newest permanently failed action across the visible and the route-scoped lists;
     * duplicates collapse by clientActionId with the visible copy kept. The suspend overload does
     * the correction.
     */
    fun correctFailedRouteAction() {
        val action = (_state.value.visibleRouteActions + _state.value.routeActions)
            .distinctBy { it.clientActionId }
            .filter { it.status == RouteActionStatus.FailedPermanent }
            .maxByOrNull { it.createdAtEpochMillis }
            ?: return
        viewModelScope.launch { correctFailedRouteAction(action) }
    }

    /**
     * Same selection for conflicted actions; the outbox does the retry, and only the notice is set
     * here.
     */
    fun retryConflictedRouteAction() {
        val action = (_state.value.visibleRouteActions + _state.value.routeActions)
            .distinctBy { it.clientActionId }
            .filter { it.status == RouteActionStatus.FailedConflict }
            .maxByOrNull { it.createdAtEpochMillis }
            ?: return
        viewModelScope.launch {
            runCatching {
                routeActionOutbox.retry(action.clientActionId)
            }.onSuccess {
                _state.update {
                    it.copy(
                        feedback = "Ponawiam wysy\u0142anie zapisanych danych.",
                        error = null
                    )
                }
            }.onFailure { error -> _state.update { it.withApiError(error) } }
        }
    }

    /**
     * Both submits share submitRouteStage; the stage string selects the loading or unloading
     * rules.
     */
    fun submitStartRoute() = submitRouteStage("loading")

    fun submitFinishRoute() = submitRouteStage("unloading")

    /**
     * Validates and records a loading or unloading stage for the selected route. Validation errors
     * are written to error and return before any work is launched. Any stage other than
     * "loading" is checked as unloading.
     */
    private fun submitRouteStage(stage: String) {
        val snapshot = _state.value
        val route = snapshot.selectedRoute ?: return
        // Location permission is checked only for loading.
        if (
            stage == "loading" &&
            routeStartRequiresLocationPermission(
                mode = snapshot.routeLocationMode,
                hasLocationPermission = hasLocationPermission(),
            )
        ) {
            _state.update {
                it.copy(
                    error = "Lokalizacja jest wymagana, aby rozpocząć kurs.",
                )
            }
            return
        }
        val routeStageAllowed = if (stage == "loading") {
            canStartRouteFromDriverApp(route, snapshot.selectedDate)
        } else {
            canFinishRouteFromDriverApp(route, snapshot.selectedDate)
        }
        if (!routeStageAllowed) {
            _state.update {
                it.copy(
                    error = if (stage == "loading") {
                        "Załadunek nie jest dostępny poza zaplanowanym zakresem kursu."
                    } else {
                        "Rozładunek jest dostępny w dniu zaplanowanego rozładunku."
                    },
                )
            }
            return
        }
        // Captured now for starting tracking after the enqueue.
        val driver = snapshot.driver
        val requirement = when (stage) {
            "loading" -> snapshot.loadingPhotoRequirement
            else -> snapshot.unloadingPhotoRequirement
        }
        val weightRequirement = when (stage) {
            "loading" -> snapshot.loadingWeightRequirement
            else -> snapshot.unloadingWeightRequirement
        }
        // A hidden weight requirement sends null, whatever text is in the field.
        val weightTons = if (routeStageRequirementIsVisible(weightRequirement)) {
            parseRouteWeightTons(snapshot.routeStageWeightText)
        } else {
            null
        }
        // Notes are normalized and trimmed, and sent as null when blank.
        val notes = normalizeRouteStageNotes(snapshot.routeStageNotesText).trim().ifBlank { null }
        val uiPhotos = routePhotosForStage(route.photos, stage)
        val uiPhotoCount = uiPhotos.size
        // Only queued uploads of this stage that routeStageUsableUploads keeps count toward the
        // requirement.
        val usableStageUploads = routeStageUsableUploads(
            snapshot.photoUploads.filter { normalizedRoutePhotoStage(it.stage) == stage },
        )
        val uploadedQueuedPhotoCount = usableStageUploads.size
        val workflowBlocker = snapshot.routeWorkflow?.let { workflow ->
            routeWorkflowSubmitBlocker(
                workflow = workflow,
                stage = stage,
                completedStepIds = snapshot.routeStageCompletedStepIds,
                weightText = snapshot.routeStageWeightText,
                uiPhotos = uiPhotos,
                uploads = usableStageUploads,
            )
        }
        // With a workflow only its own blocker applies.
        val blocker = if (snapshot.routeWorkflow != null) {
            workflowBlocker
        } else if (stage == "loading") {
            // Without a workflow, loading and unloading use different blockers over the same
            // counts.
            loadingWeightSubmitBlocker(
                weightText = snapshot.routeStageWeightText,
                serverPhotoCount = uiPhotoCount,
                queuedPhotoCount = uploadedQueuedPhotoCount,
                weightRequirement = weightRequirement,
                photoRequirement = requirement,
            )
        } else {
            routeStageSubmitBlocker(
                weightText = snapshot.routeStageWeightText,
                serverPhotoCount = uiPhotoCount,
                queuedPhotoCount = uploadedQueuedPhotoCount,
                weightRequirement = weightRequirement,
                photoRequirement = requirement,
            )
        }
        if (blocker != null) {
            _state.update { it.copy(error = blocker) }
            return
        }
        // Photo ids are sent unless there is no workflow and the photo requirement is hidden.
        // Example: a server photo id "a " and an upload id "a" become a single "a" after trimming
        // and de-duplication; null and blank ids are dropped.
        val photoClientRequestIds = if (
            snapshot.routeWorkflow == null &&
            !routeStageRequirementIsVisible(requirement)
        ) {
            emptyList()
        } else {
            (
                uiPhotos.mapNotNull { photo -> photo.clientRequestId } +
                    usableStageUploads.map { upload -> upload.clientRequestId }
                )
                .map { it.trim() }
                .filter(String::isNotBlank)
                .distinct()
        }
        // Fails when photos are required but none carries a usable client id, even though the
        // blockers above passed.
        if (routeStageRequirementIsRequired(requirement) && photoClientRequestIds.isEmpty()) {
            _state.update {
                it.copy(
                    error = "Zdjęcie musi mieć lokalny identyfikator synchronizacji.",
                )
            }
            return
        }

        // loading is set only once validation passes and is cleared after both success
        // and failure.
        viewModelScope.launch {
            _state.update {
                it.copy(
                    loading = true,
                    error = null,
                    feedback = null,
                )
            }
            // Nothing is sent directly: the stage goes into the route action outbox, and an
            // optimistic copy of the route is shown at once.
            runCatching {
                // Other stages leave the route unchanged.
                if (stage != "loading" && stage != "unloading") return@runCatching route
                val workflow = snapshot.routeWorkflow
                if (stage == "loading") {
                    routeActionOutbox.enqueueStart(
                        routeId = route.id,
                        loadingWeight = weightTons,
                        photoClientRequestIds = photoClientRequestIds,
                        notes = notes,
                        workflowVersion = workflow?.version,
                        completedStepIds = snapshot.routeStageCompletedStepIds.toList(),
                    )
                    // Optimistic loading copy: driverStatus "W TRAKCIE", status "active", the
                    // submitted weight and notes, and a non-null photo list.
                    route.copy(
                        driverStatus = "W TRAKCIE",
                        loadingWeight = weightTons,
                        loadingNotes = notes,
                        status = "active",
                        photos = route.photos.orEmpty(),
                    )
                } else {
                    routeActionOutbox.enqueueFinish(
                        routeId = route.id,
                        unloadingWeight = weightTons,
                        photoClientRequestIds = photoClientRequestIds,
                        notes = notes,
                        workflowVersion = workflow?.version,
                        completedStepIds = snapshot.routeStageCompletedStepIds.toList(),
                    )
                    // Optimistic unloading copy: driverStatus "ZAKOŃCZONA", status "finished", and
                    // completedAt set to the device's current instant in ISO-8601.
                    route.copy(
                        driverStatus = "ZAKOŃCZONA",
                        unloadingWeight = weightTons,
                        unloadingNotes = notes,
                        status = "finished",
                        completedAt = Instant.now().toString(),
                        photos = route.photos.orEmpty(),
                    )
                }
            }.mapCatching { updatedRoute ->
                _state.update { current ->
                    current.copy(
                        screen = DriverScreen.Detail,
                        routes = current.routes.map { if (it.id == route.id) updatedRoute else it },
                        selectedRoute = updatedRoute,
                        routeStageWeightText = "",
                        routeStageNotesText = "",
                        routeStageCompletedStepIds = emptySet(),
                        error = null,
                        feedback = when {
                            // The notice depends on the online flag captured before launching, not
                            // on the flag at completion.
                            stage == "loading" && snapshot.isOnline ->
                                "Potwierdzam załadunek z serwerem."
                            stage == "loading" -> "Załadunek zapisano w telefonie. Wyślemy go po odzyskaniu internetu."
                            snapshot.isOnline ->
                                "Potwierdzam rozładunek z serwerem."
                            else -> "Rozładunek zapisano w telefonie. Wyślemy go po odzyskaniu internetu."
                        },
                    )
                }
                // Starts only for loading, with a driver and tracking allowed. This block and the
                // state update above run inside mapCatching, so a throw there is reported like an
                // enqueue failure.
                if (
                    stage == "loading" &&
                    driver != null &&
                    shouldTrackRouteLocation(
                        mode = snapshot.routeLocationMode,
                        routeLocationEnabled = snapshot.routeLocationEnabled,
                        hasLocationPermission = hasLocationPermission(),
                    )
                ) {
                    ActiveRouteTrackingService.start(
                        context = getApplication(),
                        route = updatedRoute,
                        driver = driver,
                        progressNotificationEnabled = snapshot.routeProgressNotificationEnabled,
                    )
                }
                // Stopped without a route id, unlike reconcileTrackingServiceForRoute.
                if (stage == "unloading") {
                    ActiveRouteTrackingService.stop(getApplication())
                }
            }.onFailure { error ->
                reportHandledException(
                    operation = "submit_route_stage",
                    throwable = error,
                    extra = mapOf("route_id" to route.id, "stage" to stage),
                )
                _state.update { it.withApiError(error) }
            }
            // Cleared after both outcomes.
            _state.update { it.copy(loading = false) }
        }
    }

    fun uploadDispatchSheetPhoto(
        uri: Uri,
        source: String,
        metadata: PhotoUploadMetadata = PhotoUploadMetadata()
    ) {
        // Returns silently without a reminder, a work date or permission to upload; the current
        // reminder photo id, or null, travels with the upload.
        val reminder = _state.value.dispatchSheetReminder ?: return
        val workDate = reminder.workDate ?: return
        if (!reminder.canUpload) return
        viewModelScope.launch {
            _state.update { it.copy(error = null) }
            runCatching {
                dispatchSheetUploadOutbox.enqueue(workDate, reminder.photo?.id, uri, source, metadata)
            }.onFailure { error ->
                _state.update { it.withApiError(error) }
            }
        }
    }

    /**
     * Retries by client request id; the outbox does the work.
     */
    fun retryPhotoUpload(upload: PhotoUploadEntity) {
        viewModelScope.launch {
            runCatching {
                photoUploadOutbox.retry(upload.clientRequestId)
            }.onFailure { error ->
                _state.update { it.withApiError(error) }
            }
        }
    }

    /**
     * Deletes online, then reloads the route from the network to show what remains; a failure in
     * either step shows one error. deletingPhotoIds marks the photo id while this runs.
     */
    fun deletePhoto(photo: RoutePhotoDto) {
        val route = _state.value.selectedRoute ?: return
        if (!_state.value.isOnline) {
            _state.update { it.copy(error = "Usunięcie zdjęcia wymaga połączenia z internetem.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(deletingPhotoIds = it.deletingPhotoIds + photo.id, error = null) }
            runCatching {
                repository.deletePhoto(photo.id)
                val response = syncRepository.route(route.id).value
                // Drop local pending copies that the server now reports as stored
                photoUploadOutbox.discardConfirmedServerPhotos(response.route)
                _state.update { current ->
                    current.copy(
                        routes = current.routes.map { if (it.id == route.id) response.route else it },
                        selectedRoute = response.route,
                        error = null
                    )
                }
            }.onFailure { error ->
                _state.update { it.withApiError(error) }
            }
            _state.update { it.copy(deletingPhotoIds = it.deletingPhotoIds - photo.id) }
        }
    }

    // Removes a photo upload: a local one is only discarded from the outbox, a confirmed
    // one is deleted on the server (online only) and the selected route is reloaded.
    fun deletePhotoUpload(upload: PhotoUploadEntity) {
        val route: DriverRouteDto = _state.value.selectedRoute ?: return
        // Yields a server photo id only for a confirmed upload; the deleting marker uses the
        // client request id for local uploads and this id for confirmed ones.
        val serverPhotoId = confirmedUploadServerPhotoId(upload.status, upload.serverPhotoId)
        if (serverPhotoId == null) {
            // An upload that is neither confirmed nor discardable is left alone without a message.
            if (canDiscardLocalPhotoUpload(upload.status, upload.serverPhotoId)) {
                viewModelScope.launch {
                    _state.update { state ->
                        state.copy(
                            deletingPhotoIds = state.deletingPhotoIds + upload.clientRequestId,
                            error = null,
                        )
                    }
                    runCatching {
                        photoUploadOutbox.discard(upload.clientRequestId)
                    }.onFailure { error ->
                        _state.update { state -> state.withApiError(error) }
                    }
                    _state.update { state ->
                        state.copy(deletingPhotoIds = state.deletingPhotoIds - upload.clientRequestId)
                    }
                }
            }
            return
        }
        if (!_state.value.isOnline) {
            _state.update {
                it.copy(error = "Usunięcie wysłanego zdjęcia wymaga połączenia z internetem.")
            }
            return
        }
        viewModelScope.launch {
            _state.update { state ->
                state.copy(
                    deletingPhotoIds = state.deletingPhotoIds + serverPhotoId,
                    error = null,
                )
            }
            runCatching {
                // Order: server delete, local discard, then a network reload of the route, whose
                // confirmed photos also purge matching outbox entries.
                repository.deletePhoto(serverPhotoId)
                photoUploadOutbox.discard(upload.clientRequestId)
                val detail = syncRepository.route(route.id).value
                photoUploadOutbox.discardConfirmedServerPhotos(detail.route)
                _state.update { state ->
                    state.copy(
                        selectedRoute = detail.route,
                        routes = state.routes.map {
                            if (it.id == route.id) detail.route else it
                        },
                        error = null,
                    )
                }
            }.onFailure { error ->
                _state.update { state -> state.withApiError(error) }
            }
            _state.update { state ->
                state.copy(deletingPhotoIds = state.deletingPhotoIds - serverPhotoId)
            }
        }
    }

    /**
     * Completes directly on the server, not through the outbox; a completion already running,
     * offline use and a date outside the allowed range are rejected first.
     */
    fun completeSelectedRoute() {
        val snapshot = _state.value
        val selected = snapshot.selectedRoute ?: return
        if (snapshot.completingRoute) return
        if (!snapshot.isOnline) {
            _state.update { it.copy(error = "Ta operacja zako\u0144czenia kursu wymaga po\u0142\u0105czenia z internetem.") }
            return
        }
        if (!selected.canCompleteRouteFromDriverApp(snapshot.selectedDate)) {
            _state.update { it.copy(error = "Zako\u0144czenie kursu jest dost\u0119pne w dniu zaplanowanego roz\u0142adunku.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(completingRoute = true, error = null, feedback = null) }
            try {
                val completed = repository.completeRoute(selected.id)
                // The confirmed route is cached under the selected date before the fresh read.
                syncRepository.cacheConfirmedRoute(completed.route, _state.value.selectedDate)
                // Prefer the freshly cached server copy; fall back to the completion response.
                val canonical = runCatching { syncRepository.route(selected.id) }.getOrNull()
                    ?.takeIf { !it.stale }?.value?.route ?: completed.route
                // A failed or stale reread falls back to the completion response.
                photoUploadOutbox.discardConfirmedServerPhotos(canonical)
                _state.update { current ->
                    current.copy(
                        selectedRoute = canonical,
                        routes = current.routes.map { if (it.id == selected.id) canonical else it },
                        feedback = "Kurs zako\u0144czony",
                        error = null,
                    )
                }
            } catch (throwable: Throwable) {
                // Any throw in the try block ends here and clears the notice; the flag is reset in
                // finally.
                _state.update { it.withApiError(throwable).copy(feedback = null) }
            } finally {
                _state.update { it.copy(completingRoute = false) }
            }
        }
    }

    fun openPhoto(photo: RoutePhotoDto) {
        _state.update { it.copy(screen = DriverScreen.Photo, selectedPhoto = photo) }
    }

    /**
     * Notification taps with a blank route id are ignored; only ROUTE_TARGET_FINISH opens
     * FinishRoute, any other target opens the detail.
     */
    fun openRouteFromNotification(routeId: String?, target: String? = null) {
        if (routeId.isNullOrBlank()) return
        openRouteWithTarget(routeId, if (target == MainActivity.ROUTE_TARGET_FINISH) DriverScreen.FinishRoute else DriverScreen.Detail)
    }

    /**
     * Maps each screen to its parent; screens not listed, such as Routes or Phone, stay as they
     * are. LoadingWeight always returns to StartRoute, even when openStartRoute skipped it.
     */
    fun back() {
        _state.update {
            when (it.screen) {
                DriverScreen.LeaveCalendar -> {
                    // Jeśli jesteśmy w trybie nowo utworzonego wniosku, wróć do formularza.
                    // W przeciwnym razie wróć do listy wniosków.
                    if (it.leaveRequestIdempotencyKey.isNotBlank()) {
                        it.copy(screen = DriverScreen.AddLeaveRequest)
                    } else {
                        it.copy(screen = DriverScreen.LeaveRequests)
                    }
                }
                DriverScreen.AddLeaveRequest -> it.copy(screen = DriverScreen.LeaveRequests)
                DriverScreen.LeaveRequestDetail -> it.copy(
                    screen = DriverScreen.LeaveRequests,
                    selectedLeaveRequest = null,
                )
                DriverScreen.LeaveRequests -> it.copy(screen = DriverScreen.Routes)
                DriverScreen.StartRoute -> it.copy(
                    screen = DriverScreen.Detail,
                )
                DriverScreen.LoadingWeight -> it.copy(screen = DriverScreen.StartRoute)
                DriverScreen.FinishRoute -> it.copy(
                    screen = DriverScreen.Detail,
                )
                DriverScreen.PhotoQueue -> it.copy(screen = DriverScreen.Routes)
                DriverScreen.Profile -> it.copy(screen = DriverScreen.Routes)
                DriverScreen.Diagnostics -> it.copy(screen = DriverScreen.Profile)
                DriverScreen.Otp -> it.copy(screen = DriverScreen.Phone)
                // update may run this lambda again if the state changed meanwhile, which is
                // harmless here because cancelling a job twice has no further effect.
                DriverScreen.Detail -> {
                    // Leaving the route detail cancels its photo upload and route action jobs, and
                    // clears the selected route in the same update that returns to the route list.
                    photoUploadsJob?.cancel()
                    routeActionsJob?.cancel()
                    it.copy(
                        screen = DriverScreen.Routes,
                        selectedRoute = null,
                    )
                }
                DriverScreen.Photo -> it.copy(screen = DriverScreen.Detail, selectedPhoto = null)
                else -> it
            }
        }
    }

    /**
     * Counts pending offline items first; with any pending, a warning is shown instead of logging
     * out.
     */
    fun requestLogout() {
        viewModelScope.launch {
            val pending = offlineOutboxManager.pendingCount()
            if (pending > 0) {
                _state.update { it.copy(showLogoutWarning = true, pendingLogoutItems = pending) }
            } else {
                performLogout()
            }
        }
    }

    fun dismissLogoutWarning() {
        _state.update { it.copy(showLogoutWarning = false) }
    }

    /**
     * Logging out clears the offline outbox, so the items counted in the warning are lost.
     */
    fun confirmLogoutAndDeletePending() {
        _state.update { it.copy(showLogoutWarning = false) }
        performLogout()
    }

    /**
     * Wylogowanie: anuluje zadania w tle, zatrzymuje synchronizację na żywo i śledzenie trasy,
     * czyści kolejkę offline, wylogowuje w repozytorium, czyści cache synchronizacji
     * i resetuje stan do ekranu logowania telefonem.
     */
    private fun performLogout() {
        // Runs through runLoading, so a throw in any step skips the remaining ones and shows an
        // error. Observers are cancelled and live sync and tracking stopped before the outbox is
        // cleared.
        runLoading("logout") {
            photoUploadsJob?.cancel()
            routeActionsJob?.cancel()
            dispatchSheetUploadsJob?.cancel()
            realtimeBannerJob?.cancel()
            liveSyncClient.stop()
            ActiveRouteTrackingService.stop(getApplication())
            offlineOutboxManager.clearAll()
            // Read before the reset below.
            val online = _state.value.isOnline
            // The server is told about the logout only when online.
            repository.logout(notifyServer = online)
            syncRepository.clearCache()
            pushTokenRegisteredForDriverId = null
            AppDiagnostics.clearDriverId()
            _state.update {
                // The whole state is replaced rather than copied, so no session field survives. The
                // connectivity flag and the stored preferences are carried over: their flows only
                // emit on change, so they would not be set again.
                DriverUiState(
                    screen = DriverScreen.Phone,
                    isOnline = it.isOnline,
                    themeMode = it.themeMode,
                    routeLocationEnabled = it.routeLocationEnabled,
                    routeProgressNotificationEnabled = it.routeProgressNotificationEnabled,
                )
            }
        }
    }

    // Runs the block with the loading flag set; failures are reported and either
    // end the session (auth errors while signed in) or are shown as an API error.
    private fun runLoading(
        operation: String,
        reportContext: Map<String, Any?> = emptyMap(),
        block: suspend () -> Unit,
    ) {
        // loading is cleared after the block whether it succeeded or failed.
        viewModelScope.launch {
            _state.update {
                it.copy(
                    error = null,
                    loading = true,
                )
            }
            try {
                block()
            } catch (exception: Throwable) {
                reportHandledException(operation, exception, reportContext)
                val mapped = ApiErrorMapper.map(exception)
                // An Auth error ends the session only while a driver is loaded; without one, for
                // example when a wrong OTP is rejected, it is shown as an error.
                if (mapped.kind == ApiErrorKind.Auth && _state.value.driver != null) {
                    handleExpiredSession()
                } else {
                    _state.update { it.withApiError(exception) }
                }
            }
            _state.update { it.copy(loading = false) }
        }
    }

    /**
     * Replaces the upload observer; emissions go to PhotoUploadsCollector.
     */
    private fun observePhotoUploads(routeId: String) {
            photoUploadsJob?.cancel()
            photoUploadsJob = viewModelScope.launch {
                photoUploadOutbox.observeVisibleForRoute(routeId).collect(PhotoUploadsCollector(this@DriverViewModel))
            }
        }

    /**
     * Starts the service for the first route with driverStatus "W TRAKCIE" when tracking is
     * allowed; otherwise, including when no route is in progress, stops it.
     */
    private fun reconcileTrackingService(routes: List<DriverRouteDto>, driver: DriverDto) {
            val current = _state.value
            val active = routes.firstOrNull { it.driverLifecycleStatus() == "W TRAKCIE" }
            if (active != null && shouldTrackRouteLocation(current.routeLocationMode, current.routeLocationEnabled, hasLocationPermission())) {
                ActiveRouteTrackingService.start(getApplication(), active, driver, _state.value.routeProgressNotificationEnabled)
            } else {
                ActiveRouteTrackingService.stop(getApplication())
            }
        }

    /**
     * Route-scoped variant: calls stop with this route's id when the route is not in progress or
     * tracking is not allowed; an in-progress route with no driver starts nothing.
     */
    private fun reconcileTrackingServiceForRoute(route: DriverRouteDto, driver: DriverDto?) {
            val current = _state.value
            if (
                route.driverLifecycleStatus() == "W TRAKCIE" &&
                shouldTrackRouteLocation(current.routeLocationMode, current.routeLocationEnabled, hasLocationPermission())
            ) {
                if (driver != null) {
                    ActiveRouteTrackingService.start(getApplication(), route, driver, _state.value.routeProgressNotificationEnabled)
                }
            } else {
                ActiveRouteTrackingService.stop(getApplication(), route.id)
            }
        }

    /**
     * Without a driver the service is stopped; otherwise the routes shown decide.
     */
    private fun reconcileTrackingServiceFromState() {
            val current = _state.value
            val driver = current.driver
            if (driver == null) {
                ActiveRouteTrackingService.stop(getApplication())
                return
            }
            reconcileTrackingService(current.displayRoutes, driver)
        }

    /**
     * Either fine or coarse location counts as permission.
     */
    private fun hasLocationPermission(): Boolean =
            ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    private fun observeRouteActions(routeId: String) {
            // Cancelled first so actions from a previously observed route stop updating the
            // state.
            routeActionsJob?.cancel()
            routeActionsJob = viewModelScope.launch {
                routeActionOutbox.observeUnresolvedForRoute(routeId).collect(RouteActionsCollector(this@DriverViewModel))
            }
        }

    /**
     * A blank or missing work date leaves no observer and empties the list.
     */
    private fun observeDispatchSheetUploads(workDate: String?) {
            dispatchSheetUploadsJob?.cancel()
            if (workDate.isNullOrBlank()) {
                _state.update { it.copy(dispatchSheetUploads = emptyList()) }
                return
            }
            dispatchSheetUploadsJob = viewModelScope.launch {
                dispatchSheetUploadOutbox.observeVisibleForWorkDate(workDate).collect(DispatchSheetUploadsCollector(this@DriverViewModel))
            }
        }

    /**
     * Routes reload silently, the route detail refreshes only the selected route, and both leave
     * screens reload the list without navigation.
     */
    private fun refreshCurrentVisibleScope() {
            when (_state.value.screen) {
                DriverScreen.Routes -> refreshRoutesSilently()
                DriverScreen.Detail -> refreshSelectedRoute()
                DriverScreen.LeaveRequests,
                DriverScreen.LeaveRequestDetail -> refreshLeaveRequests()
                // Screens without their own refresh only check the remote sync state.
                else -> viewModelScope.launch { checkRemoteSyncState() }
            }
        }

    // Fetches the server's sync state, refreshes the scopes that changed, and saves the results.
    suspend fun checkRemoteSyncState() {
        // Skipped when offline, before the startup screen is left, or without a driver.
        val currentBeforeCheck = _state.value
        if (!currentBeforeCheck.isOnline || currentBeforeCheck.screen == DriverScreen.Initializing || currentBeforeCheck.driver == null) {
            return
        }

        // Lock order is syncCheckMutex, then syncHintMutex briefly; clearing the versions lets
        // every dirty scope found by this check be handled even if a hint with the same version
        // was already seen.
        syncCheckMutex.withLock {
            syncHintMutex.withLock {
                highestHintVersions.clear()
            }
            // Re-read inside the lock, since the state may have changed while waiting for it.
            val current = _state.value
            val selectedRouteId = current.selectedRoute?.id
            runCatching {
                syncRepository.fetchSyncState(
                    date = current.selectedDate,
                    routeId = selectedRouteId,
                )
            }.onSuccess { response ->
                _state.update {
                    it.copy(serverConnectionState = ServerConnectionState.Reachable)
                }
                // Scopes the repository reports as needing a refresh; when there are none, all
                // returned states are saved at once.
                val dirtyScopes = response.scopes.filter { scope ->
                    syncRepository.shouldRefresh(scope)
                }
                if (dirtyScopes.isEmpty()) {
                    syncRepository.saveSyncStates(response)
                } else {
                    // The session scope is saved directly; every other dirty scope is replayed as
                    // a hint, so the same rules apply as for live hints. When some scopes are
                    // dirty, the clean ones are not saved here.
                    dirtyScopes.forEach { scopeState ->
                        if (scopeState.scope == DriverSyncRepository.SCOPE_SESSION) {
                            syncRepository.saveSyncScope(scopeState)
                        } else {
                            handleSyncHint(
                                DriverSyncHint(
                                    scope = scopeState.scope,
                                    date = scopeState.date,
                                    routeId = scopeState.routeId,
                                    version = scopeState.version,
                                    checksum = scopeState.checksum,
                                ),
                            )
                        }
                    }
                }
            }.onFailure {
                if (ApiErrorMapper.map(it).kind == ApiErrorKind.Auth) {
                    handleExpiredSession()
                } else {
                    // Other failures keep the app running in degraded mode. isStale is true only if
                    // a previous sync time exists.
                    _state.update { state ->
                        state.copy(
                            serverConnectionState = ServerConnectionState.Degraded,
                            isStale = state.lastServerSyncAtEpochMillis != null,
                        )
                    }
                }
            }
        }
    }

    /**
     * A hint is handled only when its version is higher than the last seen for its key, and the
     * version is recorded even when the repository then reports no refresh is needed. Example: for
     * key "S:-:R" at version 7, another 7 is dropped and an 8 is taken.
     */
    internal suspend fun handleSyncHint(hint: DriverSyncHint) {
        val initialState = _state.value
        if (initialState.screen == DriverScreen.Initializing || initialState.driver == null) return

        syncHintMutex.withLock {
            // Hints not newer than the last one seen for the same scope/date/route are ignored.
            val hintKey = listOf(hint.scope, hint.date ?: "-", hint.routeId ?: "-").joinToString(":")
            val previousVersion = highestHintVersions[hintKey]
            if (previousVersion == null || hint.version > previousVersion) {
                highestHintVersions[hintKey] = hint.version
                if (!syncRepository.shouldRefresh(hint.asScope())) return@withLock

                val current = _state.value
                // Scopes that affect the routes list reload it silently; routes hints for which
                // shouldShowRouteDayLiveUpdate is false, and detail hints for a route that is not
                // selected, go to DriverSyncWorker instead.
                when (hint.scope) {
                    DriverSyncRepository.SCOPE_DISPATCH_SHEET -> refreshRoutesSilently()
                    DriverSyncRepository.SCOPE_ROUTES -> if (shouldShowRouteDayLiveUpdate(current.selectedDate, hint.date)) {
                        refreshRoutesSilently()
                        if (current.screen == DriverScreen.Routes) {
                            _state.update { it.copy(routeDayLiveUpdateMessage = "Spedytor zaktualizował zlecenia dla tego dnia.") }
                        }
                    } else {
                        DriverSyncWorker.enqueue(getApplication(), hint.date, null, hint.scope, hint.version, hint.checksum)
                    }
                    DriverSyncRepository.SCOPE_ROUTE_DETAIL -> if (hint.routeId == current.selectedRoute?.id) {
                        refreshSelectedRoute()
                    } else {
                        DriverSyncWorker.enqueue(getApplication(), hint.date, hint.routeId, hint.scope, hint.version, hint.checksum)
                    }
                    // During a leave mutation only the highest pending version is kept, and return
                    // leaves handleSyncHint while withLock still releases the mutex. On the leave
                    // screens and the profile the scope is saved only if the list reloaded;
                    // elsewhere it is saved without loading.
                    DriverSyncRepository.SCOPE_LEAVE_REQUESTS -> {
                        if (leaveMutationMutex.isLocked) {
                            if (pendingLeaveHint == null || hint.version > pendingLeaveHint!!.version) {
                                pendingLeaveHint = hint
                            }
                            return
                        }
                        if (current.screen in setOf(DriverScreen.Profile, DriverScreen.LeaveRequests, DriverScreen.LeaveRequestDetail, DriverScreen.AddLeaveRequest)) {
                            if (loadLeaveRequests(showLoading = false, navigateToList = false)) {
                                syncRepository.saveSyncScope(hint.asScope())
                            }
                        } else {
                            syncRepository.saveSyncScope(hint.asScope())
                        }
                    }
                    // On the calendar screen the loaded range is reloaded and the scope saved
                    // there on success; elsewhere the scope is just saved.
                    DriverSyncRepository.SCOPE_LEAVE_CALENDAR -> if (current.screen == DriverScreen.LeaveCalendar) {
                        refreshLoadedLeaveCalendar(hint)
                    } else {
                        syncRepository.saveSyncScope(hint.asScope())
                    }
                    DriverSyncRepository.SCOPE_SETTINGS -> refreshRoutesSilently()
                    // Fetches all sync states and saves them on success; an Auth failure ends the
                    // session and any other failure is ignored.
                    DriverSyncRepository.SCOPE_SESSION -> {
                        val currentDate = current.selectedDate
                        val currentRouteId = current.selectedRoute?.id
                        val syncResult = runCatching { syncRepository.fetchSyncState(currentDate, currentRouteId) }
                        if (syncResult.isSuccess) {
                            syncRepository.saveSyncStates(syncResult.getOrThrow())
                        }
                        val error = syncResult.exceptionOrNull() ?: return@withLock
                        if (ApiErrorMapper.map(error).kind == ApiErrorKind.Auth) {
                            handleExpiredSession()
                            return@withLock
                        }
                    }
                }
            }
        }
    }

    /**
     * Local teardown after an Auth error: the same steps as performLogout but without telling the
     * server and outside runLoading, then the state is replaced outright with the expiry message.
     */
    internal suspend fun handleExpiredSession() {
        liveSyncClient.stop()
        ActiveRouteTrackingService.stop(getApplication())
        offlineOutboxManager.clearAll()
        repository.logout(false)
        syncRepository.clearCache()
        pushTokenRegisteredForDriverId = null
        AppDiagnostics.clearDriverId()
        // Connectivity and the stored preferences are carried over, as in performLogout.
        val previous = _state.value
        _state.value = DriverUiState(
            screen = DriverScreen.Phone,
            loading = false,
            error = "Sesja wygasła lub została cofnięta. Zaloguj się ponownie.",
            isOnline = previous.isOnline,
            themeMode = previous.themeMode,
            routeLocationEnabled = previous.routeLocationEnabled,
            routeProgressNotificationEnabled = previous.routeProgressNotificationEnabled,
        )
    }

    /**
     * The hint is cleared before the reload, so a failed reload drops it without saving the scope.
     */
    private suspend fun consumePendingLeaveHint() {
        val hint = pendingLeaveHint ?: return
        pendingLeaveHint = null
        if (!loadLeaveRequests(showLoading = false, navigateToList = false)) return
        syncRepository.saveSyncScope(hint.asScope())
    }

    /**
     * Reloads from today to the loaded end, or a six-month window when that end is missing,
     * unparseable or already past. Entries are replaced rather than merged, and the scope is saved
     * only if this is still the latest calendar request.
     */
    private suspend fun refreshLoadedLeaveCalendar(hint: DriverSyncHint) {
        val generation = leaveCalendarRequestGeneration + 1
        leaveCalendarRequestGeneration = generation
        val currentState = _state.value

        val rangeStart = LocalDate.now()
        val rangeEnd = currentState.leaveCalendarLoadedUntil
            ?.let { value ->
                runCatching { LocalDate.parse(value) }.getOrNull()
            }
            ?.takeUnless { loadedUntil -> loadedUntil.isBefore(rangeStart) }
            ?: rangeStart.plusMonths(6).minusDays(1)

        runCatching {
            repository.leaveCalendar(rangeStart.toString(), rangeEnd.toString())
        }.onSuccess { items ->
            // Responses of requests superseded by a newer one are ignored.
            if (generation == leaveCalendarRequestGeneration) {
                _state.update { it.copy(leaveCalendarEntries = items.sortedWith(LeaveCalendarThenByComparator(LeaveCalendarDateComparator())), leaveCalendarLoading = false, leaveCalendarLoadedUntil = rangeEnd.toString()) }
                syncRepository.saveSyncScope(hint.asScope())
            }
        }.onFailure { throwable ->
            if (generation == leaveCalendarRequestGeneration) {
                _state.update {
                    it.withApiError(throwable).copy(leaveCalendarLoading = false)
                }
            }
        }
    }

    /**
     * Skipped when already registered for this driver. The token arrives asynchronously and
     * registration runs in viewModelScope; runCatching catches a synchronous throw from
     * getInstance or from attaching listeners, while a failed token fetch is reported by its own
     * listener.
     */
    private fun registerPushTokenIfAvailable(driverId: String) {
        if (pushTokenRegisteredForDriverId == driverId) return
        runCatching {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    viewModelScope.launch { registerPushToken(this@DriverViewModel, token, driverId) }
                }
                .addOnFailureListener { throwable ->
                    reportHandledException("get_push_token", throwable, mapOf("driver_id" to driverId))
                }
        }.onFailure { throwable ->
            reportHandledException("register_push_token", throwable, mapOf("driver_id" to driverId))
        }
    }

    /**
     * Errors that ApiErrorMapper marks as not worth reporting are only logged as "network_failure:
     * operation: message"; the rest go out as non-fatal with the screen and mapped error details.
     * extra is added last, so its keys override the built-in ones.
     */
    internal fun reportHandledException(operation: String, throwable: Throwable, extra: Map<String, Any?> = emptyMap()) {
        val apiError = ApiErrorMapper.map(throwable)
        if (!ApiErrorMapper.shouldReportNonFatal(throwable)) {
            AppDiagnostics.log("network_failure: $operation: ${throwable.message ?: throwable.javaClass.simpleName}")
            return
        }
        AppDiagnostics.reportNonFatal(
            throwable,
            operation,
            buildMap {
                put("screen", _state.value.screen.name)
                put("api_error_kind", apiError.kind.name)
                put("api_error_code", apiError.code)
                put("api_status_code", apiError.statusCode)
                put("retryable", apiError.retryable)
                putAll(extra)
            },
        )
    }

    /**
     * Resets the process-wide sync flags, closes the live client and cancels the outbox
     * collectors.
     */
    override fun onCleared() {
        DriverRuntimeSyncState.foreground = false
        DriverRuntimeSyncState.realtimeConnected = false
        liveSyncClient.close()
        photoUploadsJob?.cancel()
        routeActionsJob?.cancel()
        dispatchSheetUploadsJob?.cancel()
        super.onCleared()
    }
}
