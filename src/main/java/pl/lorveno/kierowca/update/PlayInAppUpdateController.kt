/*
 * Drives Google Play in-app updates for one activity and reports progress as PlayAppUpdateState
 * snapshots through the onStateChanged callback. checkForUpdate queries Play, and handleUpdateInfo
 * turns the answer into a fresh state. The install listener registered at construction marks
 * finished downloads and resets the state after installation. startUpdate picks an immediate or
 * flexible flow and launches it through the caller's result launcher, falling back to the Play
 * Store page whenever no flow starts. Call dispose to unregister that listener.
 */
package pl.lorveno.kierowca.update

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class PlayInAppUpdateController(
    private val activity: ComponentActivity,
    private val launcher: ActivityResultLauncher<IntentSenderRequest>,
    private val onStateChanged: (PlayAppUpdateState) -> Unit,
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity),
) {
    /**
     * Last reported state; the listener and check callbacks copy from it, so fields they don't set
     * carry over.
     */
    private var state = PlayAppUpdateState()

    /**
     * Only DOWNLOADED and INSTALLED change state; other install statuses, such as download
     * progress, are ignored.
     */
    private val installStateListener = InstallStateUpdatedListener { installState ->
        when (installState.installStatus()) {
            InstallStatus.DOWNLOADED -> updateState(
                state.copy(
                    updateAvailable = true,
                    downloaded = true,
                ),
            )
            // After installation everything returns to defaults: no update, not downloaded, not
            // checking.
            InstallStatus.INSTALLED -> updateState(PlayAppUpdateState())
            else -> Unit
        }
    }

    init {
        appUpdateManager.registerListener(installStateListener)
    }

    fun checkForUpdate() {
        // Published before the query so the UI can show a check in progress; a failure clears only
        // this flag.
        updateState(state.copy(checking = true))
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { info -> handleUpdateInfo(info) }
            .addOnFailureListener { updateState(state.copy(checking = false)) }
    }

    fun startUpdate(
        required: Boolean,
        playStoreUrl: String?,
    ) {
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { info ->
                if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                    openPlayStore(playStoreUrl)
                    return@addOnSuccessListener
                }

                // Required updates prefer IMMEDIATE and optional ones FLEXIBLE, each falling back
                // to the other; e.g. required with only FLEXIBLE allowed yields FLEXIBLE, and
                // neither allowed yields null.
                val updateType = when {
                    required && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> AppUpdateType.IMMEDIATE
                    required && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> AppUpdateType.FLEXIBLE
                    !required && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> AppUpdateType.FLEXIBLE
                    !required && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> AppUpdateType.IMMEDIATE
                    else -> null
                }

                // A null type and a launch that Play refuses both end on the store page.
                if (updateType == null || !launchUpdate(info, updateType)) {
                    openPlayStore(playStoreUrl)
                }
            }
            .addOnFailureListener {
                openPlayStore(playStoreUrl)
            }
    }

    fun completeDownloadedUpdate() {
        appUpdateManager.completeUpdate()
    }

    /**
     * A non-OK result, such as a cancelled flow, re-queries Play so the state matches what
     * happened; RESULT_OK changes nothing here.
     */
    fun onUpdateFlowResult(resultCode: Int) {
        if (resultCode != Activity.RESULT_OK) {
            checkForUpdate()
        }
    }

    fun dispose() {
        appUpdateManager.unregisterListener(installStateListener)
    }

    private fun handleUpdateInfo(info: AppUpdateInfo) {
        val downloaded = info.installStatus() == InstallStatus.DOWNLOADED
        val available = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ||
            info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ||
            downloaded

        updateState(
            PlayAppUpdateState(
                updateAvailable = available,
                availableVersionCode = info.availableVersionCode().takeIf { it > 0 },
                downloaded = downloaded,
                checking = false,
            ),
        )

        // An immediate update that was already started and interrupted is resumed right after the
        // state is published.
        if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS &&
            info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
        ) {
            launchUpdate(info, AppUpdateType.IMMEDIATE)
        }
    }

    private fun launchUpdate(
        info: AppUpdateInfo,
        updateType: Int,
    ): Boolean {
        return appUpdateManager.startUpdateFlowForResult(
            info,
            launcher,
            AppUpdateOptions.newBuilder(updateType).build(),
        )
    }

    /**
     * Tries the Play Store app first, then a browser page; a null or blank playStoreUrl falls back
     * to this package's details page.
     */
    private fun openPlayStore(playStoreUrl: String?) {
        val packageName = activity.packageName
        val fallback = "https://play.google.com/store/apps/details?id=$packageName"
        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$packageName"),
        ).apply { setPackage("com.android.vending") }
        val webIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(playStoreUrl?.takeIf { it.isNotBlank() } ?: fallback),
        )

        // A missing handler and a SecurityException both move on to the web intent; if that fails
        // too, the call does nothing.
        try {
            activity.startActivity(marketIntent)
        } catch (e: ActivityNotFoundException) {
            try {
                activity.startActivity(webIntent)
            } catch (e: ActivityNotFoundException) {
                // No browser handler is available on this device.
            } catch (e: SecurityException) {
            }
        } catch (e: SecurityException) {
            try {
                activity.startActivity(webIntent)
            } catch (e: ActivityNotFoundException) {
                // No browser handler is available on this device.
            } catch (e: SecurityException) {
            }
        }
    }

    /**
     * Assigned before notifying, so copies made later build on this state.
     */
    private fun updateState(next: PlayAppUpdateState) {
        state = next
        onStateChanged(next)
    }
}
