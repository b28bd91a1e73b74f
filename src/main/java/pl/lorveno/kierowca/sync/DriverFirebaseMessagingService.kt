/*
 * Receives Firebase Cloud Messaging token refreshes and data messages and turns them into
 * background work. A new token is uploaded only if the repository already holds a token and the
 * network is validated, and any upload failure is swallowed. Messages are routed by their "type"
 * field. Route notifications enqueue a notification worker and stop there. Leave decisions enqueue
 * a notification and then, like sync hints, enqueue a sync worker, except while
 * DriverRuntimeSyncState reports that the foreground websocket owns hints.
 */
package pl.lorveno.kierowca.sync

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.sync.NetworkMonitor

class DriverFirebaseMessagingService : FirebaseMessagingService() {
  /**
   * SupervisorJob keeps one failed launch from cancelling later launches on this scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  override fun onNewToken(token: String) {
    scope.launch {
      val repository = DriverRepository(applicationContext)
      if (!repository.hasToken()) return@launch
      if (!NetworkMonitor(applicationContext).isCurrentlyValidated()) return@launch
      runCatching { repository.storePushToken(token) }
    }
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    when (data["type"]) {
      "driver_new_route_notification" -> {
        NewRouteNotificationWorker.enqueue(
          applicationContext,
          data["routeId"],
          data["date"],
        )
        return
      }
      "driver_leave_request_decision" -> {
        LeaveRequestDecisionNotificationWorker.enqueue(
          applicationContext,
          data["leaveRequestId"],
          data["title"],
          data["body"],
        )
      }
    }

    // While the foreground websocket is live, it delivers sync hints itself.
    if (DriverRuntimeSyncState.websocketOwnsForegroundHints()) return

    when (data["type"]) {
      "driver_leave_request_decision" ->
        DriverSyncWorker.enqueue(
          applicationContext,
          data["date"],
          data["routeId"],
        )
      "driver_sync_hint" ->
        DriverSyncWorker.enqueue(
          applicationContext,
          date = data["date"],
          routeId = data["routeId"],
          scope = data["scope"],
          version = data["version"]?.toLongOrNull(),
          checksum = data["checksum"],
        )
    }
  }
}
