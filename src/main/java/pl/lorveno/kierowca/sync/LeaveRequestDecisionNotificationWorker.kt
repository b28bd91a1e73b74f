/*
 * Shows a system notification about a leave request decision received in a push message. enqueue
 * stores the id, title and body as input data and schedules one unique job per id, replacing any
 * pending one. doWork checks notification permission, creates the channel and posts a notification
 * that opens MainActivity with the id. A blank title or body falls back to a fixed text. Every
 * path returns success, so a missing id, denied permission or SecurityException is never retried.
 */
package pl.lorveno.kierowca.sync

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import pl.lorveno.kierowca.MainActivity
import pl.lorveno.kierowca.R

class LeaveRequestDecisionNotificationWorker(
  appContext: Context,
  params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
  /**
   * A missing or blank id ends the job without a notification.
   */
  override suspend fun doWork(): Result {
    val leaveRequestId = inputData.getString(KEY_LEAVE_REQUEST_ID)?.takeIf { it.isNotBlank() }
      ?: return Result.success()

    if (!canShowNotifications(applicationContext)) {
      return Result.success()
    }

    createChannel(applicationContext)

    val title = inputData.getString(KEY_TITLE)?.takeIf { it.isNotBlank() }
      ?: "Decyzja w sprawie urlopu"
    val body = inputData.getString(KEY_BODY)?.takeIf { it.isNotBlank() }
      ?: "Status wniosku urlopowego został zmieniony."

    // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity at the top receives the intent
    // instead of a new instance being stacked.
    val intent = Intent(applicationContext, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra(MainActivity.EXTRA_LEAVE_REQUEST_ID, leaveRequestId)
    }

    // The id's hashCode serves as both the request code and the notification id. A second decision
    // for the same id therefore replaces the shown notification, and FLAG_UPDATE_CURRENT refreshes
    // the intent extras.
    val pendingIntent = PendingIntent.getActivity(
      applicationContext,
      leaveRequestId.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .setCategory(NotificationCompat.CATEGORY_STATUS)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .build()

    // notify can still throw SecurityException if the permission is revoked after the check; the
    // job reports success anyway.
    try {
      NotificationManagerCompat.from(applicationContext).notify(
        leaveRequestId.hashCode(),
        notification,
      )
    } catch (_: SecurityException) {
      return Result.success()
    }

    return Result.success()
  }

  companion object {
    private const val KEY_LEAVE_REQUEST_ID = "leaveRequestId"
    private const val KEY_TITLE = "title"
    private const val KEY_BODY = "body"
    private const val CHANNEL_ID = "leave_request_decisions"

    /**
     * A null or blank id enqueues nothing. A null title or body is stored as null and later falls
     * back to the fixed text. Because the unique name is per id with REPLACE, a newer decision for
     * the same request supersedes a pending job.
     */
    fun enqueue(context: Context, leaveRequestId: String?, title: String?, body: String?) {
      val id = leaveRequestId?.takeIf { it.isNotBlank() } ?: return
      val request = OneTimeWorkRequestBuilder<LeaveRequestDecisionNotificationWorker>()
        .setInputData(
          workDataOf(
            KEY_LEAVE_REQUEST_ID to id,
            KEY_TITLE to title,
            KEY_BODY to body,
          ),
        )
        .build()

      WorkManager.getInstance(context).enqueueUniqueWork(
        "driver-leave-request-decision-${id}",
        ExistingWorkPolicy.REPLACE,
        request,
      )
    }
  }

  /**
   * Runs on every job; the platform allows creating a channel whose id already exists.
   */
  private fun createChannel(context: Context) {
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Wnioski urlopowe",
      NotificationManager.IMPORTANCE_DEFAULT,
    ).apply {
      description = "Powiadomienia o decyzjach w sprawie wniosków urlopowych."
    }

    context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
  }

  /**
   * On Android 13 and later, the POST_NOTIFICATIONS runtime permission is required. On every
   * version, the user must not have turned off notifications for the app.
   */
  private fun canShowNotifications(context: Context): Boolean {
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      return false
    }

    return NotificationManagerCompat.from(context).areNotificationsEnabled()
  }
}
