package pl.lorveno.kierowca.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.lorveno.kierowca.diagnostics.DiagnosticEntry
import pl.lorveno.kierowca.diagnostics.DiagnosticSection
import pl.lorveno.kierowca.diagnostics.DiagnosticSeverity
import pl.lorveno.kierowca.diagnostics.DiagnosticSnapshotProvider
import pl.lorveno.kierowca.sync.DriverLiveSyncClient
import pl.lorveno.kierowca.sync.DriverRuntimeSyncState
import pl.lorveno.kierowca.sync.DriverSyncHint
import pl.lorveno.kierowca.sync.LiveSyncConnectionState

/**
 * Screen state for the driver app. The diagnostics below are assembled from one UI state snapshot,
 * the live sync client's own report and the hint bookkeeping.
 */
class DriverViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(DriverUiState())
    val state: StateFlow<DriverUiState> = _state.asStateFlow()

    private val diagnosticSnapshotProvider = DiagnosticSnapshotProvider()

    private val syncHintMutex = Mutex()
    private val highestHintVersions = mutableMapOf<String, Long>()
    private var pendingLeaveHint: DriverSyncHint? = null
    /**
     * This must be assigned before refreshDiagnostics runs. Reading it earlier throws
     * UninitializedPropertyAccessException inside the launched coroutine.
     */
    private lateinit var liveSyncClient: DriverLiveSyncClient

    @Volatile
    var pushTokenRegisteredForDriverId: String? = null
        private set

    // Collects connection, session and configuration details and stores the captured snapshot
    // (or the capture failure) in the UI state.
    fun refreshDiagnostics() {
        viewModelScope.launch {
            // Sets the loading flag and clears the old error. Any previous sessionDiagnostics
            // snapshot stays in place until a new one replaces it.
            _state.update {
                it.copy(
                    isSessionDiagnosticsLoading = true,
                    sessionDiagnosticsError = null,
                )
            }

            // Every entry reads from this single snapshot, so the sections stay consistent even if
            // the state changes while they are being built. The snapshot already includes the
            // loading flag set just above.
            val currentState = _state.value
            val diagnostics = liveSyncClient.diagnostics()
            // Copies the map while holding syncHintMutex, so the sort and join below work on a
            // fixed copy rather than the shared mutable map.
            val highestAppliedHintVersions = syncHintMutex.withLock {
                highestHintVersions.toMap()
            }

            // Sections are passed to capture in this order: connection, current session, app
            // configuration.
            val sections = buildList {
                add(
                    DiagnosticSection(
                        title = "Połączenie i synchronizacja",
                        entries = buildList {
                            // Offline is the only case in this section that gets Error severity.
                            // The other connection problems below are reported as Warning.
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
                            // Only Reachable counts as Good. Every other server state is shown as
                            // a Warning, under its enum name.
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
                            // The entries from here through the hint versions carry no explicit
                            // severity, so they use DiagnosticEntry's default.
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
                            // This is the realtime client's own view of the network. It is listed
                            // separately from the app's isOnline flag above, so the two can be
                            // compared.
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
                            // Process-wide runtime flag. It sits next to the client's
                            // foregroundActive so a mismatch between the two is visible.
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
                            // Epoch milliseconds are rendered by Instant.toString as ISO-8601 in
                            // UTC. For example, 0 becomes "1970-01-01T00:00:00Z". A null value
                            // becomes "brak".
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
                            // Only the first interval comes from state. With autoRefreshSeconds =
                            // 30 it reads "co 30 s …". The five-minute figure is fixed text.
                            add(
                                DiagnosticEntry(
                                    label = "Fallback kontroli",
                                    value = "co ${currentState.autoRefreshSeconds} s bez zdrowego realtime; co 5 min z realtime",
                                ),
                            )
                            // Entries are sorted by key so the order is the same on every refresh.
                            // For example, {"routes"=5, "leave"=2} renders as "leave=v2,
                            // routes=v5", and an empty map renders as "brak".
                            add(
                                DiagnosticEntry(
                                    label = "Najwyższe odebrane hinty",
                                    value = highestAppliedHintVersions.entries
                                        .sortedWith(DiagnosticsHintEntrySortKeySelector)
                                        .joinToString { "${it.key}=v${it.value}" }
                                        .ifBlank { "brak" },
                                ),
                            )
                            // Shows the scope and version of the pending leave hint, for example
                            // "scope, v3", or "brak" when there is none.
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
                            // A missing driver and a blank display name both show as "brak".
                            add(DiagnosticEntry("Kierowca", currentState.driver?.displayName.orEmpty().ifBlank { "brak" }))
                            add(DiagnosticEntry("ID kierowcy", currentState.driver?.id ?: "brak"))
                            add(DiagnosticEntry("Ekran", currentState.screen.name))
                            add(DiagnosticEntry("Wybrany dzień", currentState.selectedDate))
                            add(DiagnosticEntry("Wybrana trasa", currentState.selectedRoute?.id ?: "brak"))
                            add(DiagnosticEntry("Trasy w pamięci", currentState.routes.size.toString()))
                            add(DiagnosticEntry("Wnioski w pamięci", currentState.leaveRequests.size.toString()))
                            // Compares by identity of the driver id. If there is no driver and no
                            // registration, both sides are null and the entry shows "tak" with
                            // Good.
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
                            // The minimum and maximum dates are inserted as-is, joined by an en
                            // dash.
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

            // Only the capture call is wrapped. Success and failure both clear the loading flag.
            runCatching {
                diagnosticSnapshotProvider.capture(sections)
            }.onSuccess { snapshot ->
                _state.update {
                    it.copy(
                        isSessionDiagnosticsLoading = false,
                        sessionDiagnostics = snapshot,
                        sessionDiagnosticsError = null,
                    )
                }
            }.onFailure { failure ->
                reportHandledException("diagnostics_snapshot", failure)
                // On failure, sessionDiagnostics is not touched, so the last successful snapshot
                // remains next to the error text.
                _state.update {
                    it.copy(
                        isSessionDiagnosticsLoading = false,
                        sessionDiagnosticsError = "Nie udało się zebrać wszystkich danych: ${failure.message ?: failure.javaClass.simpleName}",
                    )
                }
            }
        }
    }

}

/**
 * Orders only by key, using String.compareTo. This is case-sensitive and compares UTF-16 code
 * units, so "Z" sorts before "a". Map keys are unique, so two entries never tie.
 */
private object DiagnosticsHintEntrySortKeySelector :
    Comparator<Map.Entry<String, Long>> {
    override fun compare(
        left: Map.Entry<String, Long>,
        right: Map.Entry<String, Long>,
    ): Int = left.key.compareTo(right.key)
}
