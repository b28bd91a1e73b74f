/*
 * Handles the SMS Retriever broadcast. On success it starts the consent screen through the Compose
 * launcher, and on timeout it increments listenGeneration. It ignores any other status, a
 * broadcast with another action, and a broadcast with a missing extra. Each receiver carries the
 * request id it was created for.
 */
package pl.lorveno.kierowca.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.IntentCompat

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

internal class SmsRetrievedReceiver(
    private val requestId: Long,
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val launchedRequestId: MutableState<Long>,
    private val listenGeneration: MutableState<Int>,
) : BroadcastReceiver() {
    override fun onReceive(receiverContext: Context, intent: Intent?) {
        // A null intent also fails this check, because its safe-call action is null.
        if (intent?.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        // If the status extra is absent, the broadcast is dropped without changing either state
        // value.
        val status = smsRetrieverStatus(intent) ?: return
        when (status.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                val consentIntent = smsConsentIntent(intent) ?: return
                // The id is written before the launch, so the shared state already names this
                // receiver's request when the consent screen opens.
                launchedRequestId.value = requestId
                launcher.launch(consentIntent)
            }
            // This changes Compose state, so anything reading listenGeneration recomposes. The
            // status enum only names the two cases handled here.
            CommonStatusCodes.TIMEOUT -> listenGeneration.value += 1
        }
    }
}

/**
 * IntentCompat reads the typed extra on both old and new API levels and returns null if the type
 * does not match.
 */
private fun smsRetrieverStatus(intent: Intent): Status? =
    IntentCompat.getParcelableExtra(intent, SmsRetriever.EXTRA_STATUS, Status::class.java)

/**
 * The consent screen Play services asks the app to start; it returns the SMS once the driver allows it.
 */
private fun smsConsentIntent(intent: Intent): Intent? =
    IntentCompat.getParcelableExtra(intent, SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
