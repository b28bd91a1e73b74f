package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.diagnostics.AppDiagnostics
import pl.lorveno.kierowca.sync.DriverLiveSyncClient
import pl.lorveno.kierowca.sync.DriverRuntimeSyncState

/**
 * View model behind the driver app's screens. Among others it handles OTP login:
 * requesting a code, verifying it, auto-submitting it and applying codes that
 * arrive by SMS, plus routes refresh and app foreground and background changes.
 */
class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DriverRepository(application)
    private val otpAutoSubmitPolicy = OtpAutoSubmitPolicy()
    private val otpAttemptCoordinator = OtpAttemptCoordinator()
    private val liveSyncClient: DriverLiveSyncClient

    private val _state = MutableStateFlow(DriverUiState(
        historyFilterOrderNumber = DriverOfflineStorage.historyOrderFilter(application),
        startupOfflineAvailable = canUseStartupOfflineData(application),
    ))
    val state: StateFlow<DriverUiState> = _state

    fun requestOtp(phone: String) {
        val currentState = _state.value
        // The resend delay applies only to the same phone number; a different number can request a
        // code at once.
        val waitSeconds = if (currentState.phone == phone) {
            otpResendDelaySeconds(currentState.otpResendAvailableAtEpochMillis, System.currentTimeMillis())
        } else {
            0
        }
        if (waitSeconds > 0) {
            _state.update {
                it.copy(message = "Nowy SMS możesz wysłać za $waitSeconds s.")
            }
            return
        }
        // A code already typed for the same number on the Otp screen is kept across a resend.
        val retainedCode = if (currentState.screen == DriverScreen.Otp && currentState.phone == phone) currentState.otpCode else ""
        val requestId = otpAttemptCoordinator.beginAttempt()
        // Each attempt starts with a fresh auto-submit policy, so a new code can submit again.
        otpAutoSubmitPolicy.reset()
        viewModelScope.launch {
            _state.update { it.copy(loading = true, message = null, otpConsentRequestId = requestId, otpRequestPending = true, phone = phone, otpCode = retainedCode) }
            yield()
            val result = runCatching {
                // Checked inside runCatching so offline goes through the same failure path that
                // clears loading and the pending flag.
                if (!_state.value.isOnline) throw java.io.IOException("Logowanie wymaga połączenia z internetem.")
                repository.requestOtp(phone)
            }
            // A newer attempt has replaced this one; drop the stale result.
            if (!otpAttemptCoordinator.isCurrent(requestId)) return@launch
            result.onSuccess { response ->
                val bufferedCode = otpAttemptCoordinator.takeBufferedCode(requestId)
                // On success, resending for this number is blocked for 30 s, e.g. success at t
                // means the next request waits until t + 30000 ms.
                _state.update {
                    it.copy(
                        screen = DriverScreen.Otp,
                        maskedPhone = response.phoneMasked.orEmpty(),
                        otpCode = bufferedCode ?: retainedCode,
                        otpRequestPending = false,
                        otpResendAvailableAtEpochMillis = System.currentTimeMillis() + 30_000L,
                        loading = false,
                        message = null,
                    )
                }
                // A code buffered during the request goes through the retrieved-code auto-submit
                // rule, so it can trigger verification immediately.
                bufferedCode?.let { applyOtpCode(it, retrievedFromSms = true) }
            }.onFailure { cause ->
                otpAttemptCoordinator.discard(requestId)
                reportHandledException("request_otp", cause)
                _state.update { withApiError(it, cause).copy(loading = false, otpRequestPending = false) }
            }
        }
    }

    fun verifyOtp(code: String) {
        runLoading("verify_otp") {
            if (!_state.value.isOnline) throw java.io.IOException("Weryfikacja kodu wymaga połączenia z internetem.")
            val driver = repository.verifyOtp(_state.value.phone, code, android.os.Build.MODEL ?: "Android")
            AppDiagnostics.setDriverId(driver.id)
            _state.update {
                it.copy(
                    driver = driver,
                    imageAuthHeader = repository.imageAuthHeader(),
                )
            }
            refreshRoutes()
        }
    }

    fun updateOtpCode(code: String) {
        applyOtpCode(sanitizeOtpCode(code), retrievedFromSms = false)
    }

    fun updateOtpCodeFromSms(attemptId: Long, code: String) {
        val sanitizedCode = sanitizeOtpCode(code)
        if (!isRetrievedOtpCode(sanitizedCode)) return
        val currentState = _state.value
        // An SMS code counts only if it belongs to the attempt recorded in state and that attempt
        // is still the coordinator's current one; codes for older requests are dropped.
        if (attemptId != currentState.otpConsentRequestId || !otpAttemptCoordinator.isCurrent(attemptId)) return
        // While the request is in flight, the code is held and applied on success, after the
        // screen has switched to Otp.
        if (currentState.otpRequestPending) {
            otpAttemptCoordinator.bufferRetrievedCode(attemptId, sanitizedCode)
            return
        }
        if (currentState.screen == DriverScreen.Otp) {
            applyOtpCode(sanitizedCode, retrievedFromSms = true)
        }
    }

    private fun applyOtpCode(code: String, retrievedFromSms: Boolean) {
        _state.update { it.copy(otpCode = code) }
        val shouldVerify = when {
            retrievedFromSms -> otpAutoSubmitPolicy.shouldSubmitRetrieved(code, _state.value.loading)
            else -> otpAutoSubmitPolicy.shouldSubmit(code, _state.value.loading)
        }
        if (shouldVerify) verifyOtp(code)
    }

    fun refreshRoutes() {
        loadRoutes(_state.value.selectedDate, showLoading = true, navigateToRoutes = true)
    }

    fun refreshRoutesSilently() {
        loadRoutes(_state.value.selectedDate, showLoading = false, navigateToRoutes = false)
    }

    fun useOfflineStartupDataNow() {
        val currentState = _state.value
        // Does nothing unless startup is still initializing and offline data is available.
        if (currentState.screen != DriverScreen.Initializing || !currentState.startupOfflineAvailable) return
        loadRoutes(
            date = currentState.selectedDate,
            showLoading = true,
            navigateToRoutes = true,
            startupOfflineOnly = true,
        )
    }

    fun onAppForegrounded() {
        DriverRuntimeSyncState.foreground = true
        liveSyncClient.setForeground(true)
        val currentState = _state.value
        // The foreground flag is always recorded; reconnecting and refreshing happen only when
        // online and logged in.
        if (currentState.isOnline && currentState.driver != null) {
            liveSyncClient.ensureConnected()
            refreshCurrentVisibleScope()
        }
    }

    fun onAppBackgrounded() {
        DriverRuntimeSyncState.foreground = false
        liveSyncClient.setForeground(false)
    }

}
