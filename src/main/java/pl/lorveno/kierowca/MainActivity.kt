/*
 * Hosts the Compose driver UI and feeds it two kinds of outside input: string extras from the
 * launching intent, which name a route, a route target and a leave request, and the state of an
 * in-app update flow. The extras are read into Compose state in onCreate and again in onNewIntent,
 * so a new intent reaching a running activity recomposes DriverApp with its values. The update
 * controller is created before the first update check, checks again on every resume, and is
 * disposed before the activity is destroyed.
 */
package pl.lorveno.kierowca

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import pl.lorveno.kierowca.ui.DriverApp
import pl.lorveno.kierowca.ui.DriverViewModel
import pl.lorveno.kierowca.ui.theme.TppKierowcaTheme
import pl.lorveno.kierowca.update.PlayAppUpdateState
import pl.lorveno.kierowca.update.PlayInAppUpdateController

class MainActivity : ComponentActivity() {
    companion object {
        const val EXTRA_ROUTE_ID = "pl.lorveno.kierowca.EXTRA_ROUTE_ID"
        const val EXTRA_ROUTE_TARGET = "pl.lorveno.kierowca.EXTRA_ROUTE_TARGET"
        const val EXTRA_LEAVE_REQUEST_ID = "pl.lorveno.kierowca.EXTRA_LEAVE_REQUEST_ID"
        const val ROUTE_TARGET_DETAIL = "detail"
        const val ROUTE_TARGET_FINISH = "finish"
    }

    /**
     * These are Compose state, so DriverApp recomposes whenever a new intent changes them. Only
     * this class can set them, and an absent extra becomes null.
     */
    var notificationRouteId by mutableStateOf<String?>(null)
        private set
    var notificationRouteTarget by mutableStateOf<String?>(null)
        private set
    var notificationLeaveRequestId by mutableStateOf<String?>(null)
        private set
    var playAppUpdateState by mutableStateOf(PlayAppUpdateState())
        private set
    lateinit var playInAppUpdates: PlayInAppUpdateController

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity is started. The isInitialized check avoids an
     * UninitializedPropertyAccessException if a result arrives while the controller is not yet
     * assigned.
     */
    private val appUpdateLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
        ) { result ->
            if (::playInAppUpdates.isInitialized) {
                playInAppUpdates.onUpdateFlowResult(result.resultCode)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationRouteId = intent.getStringExtra(EXTRA_ROUTE_ID)
        notificationRouteTarget = intent.getStringExtra(EXTRA_ROUTE_TARGET)
        notificationLeaveRequestId = intent.getStringExtra(EXTRA_LEAVE_REQUEST_ID)
        // Must be assigned before setContent, because the content binds
        // playInAppUpdates::startUpdate and completeDownloadedUpdate to this instance.
        // onStateChanged writes into Compose state, so each update-state change reaches DriverApp.
        playInAppUpdates = PlayInAppUpdateController(
            activity = this,
            launcher = appUpdateLauncher,
            onStateChanged = { playAppUpdateState = it },
        )
        setContent {
            // viewModel() is scoped to this activity, so the same DriverViewModel survives
            // configuration changes. Its themeMode picks the theme.
            val driverViewModel: DriverViewModel = viewModel()
            val uiState by driverViewModel.state.collectAsStateWithLifecycle()
            TppKierowcaTheme(mode = uiState.themeMode) {
                DriverApp(
                    viewModel = driverViewModel,
                    notificationRouteId = notificationRouteId,
                    notificationRouteTarget = notificationRouteTarget,
                    notificationLeaveRequestId = notificationLeaveRequestId,
                    playAppUpdateState = playAppUpdateState,
                    onStartPlayUpdate = playInAppUpdates::startUpdate,
                    onCompletePlayUpdate = playInAppUpdates::completeDownloadedUpdate,
                )
            }
        }
        playInAppUpdates.checkForUpdate()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one right after onCreate, so a fresh launch
        // checks twice.
        if (::playInAppUpdates.isInitialized) {
            playInAppUpdates.checkForUpdate()
        }
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy, while the activity is still valid.
        if (::playInAppUpdates.isInitialized) {
            playInAppUpdates.dispose()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent return this one rather than the
        // original launch intent.
        setIntent(intent)
        notificationRouteId = intent.getStringExtra(EXTRA_ROUTE_ID)
        notificationRouteTarget = intent.getStringExtra(EXTRA_ROUTE_TARGET)
        notificationLeaveRequestId = intent.getStringExtra(EXTRA_LEAVE_REQUEST_ID)
    }
}
