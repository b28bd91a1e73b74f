/*
 * Uploads one queued photo in the background, using a client request id passed as input, and
 * tracks its status and progress in a local database. The run first needs a validated network, the
 * stored record and the local file, and only then marks the upload attempt. After the repository
 * upload, the server receipt must match the queued record before the photo is marked confirmed.
 * Confirmation then releases route actions that were waiting for this photo. Any failure is mapped
 * to an API error, reported as a non-fatal diagnostic, stored as a retryable or permanent status,
 * and turned into a retry or failure result.
 */
package pl.lorveno.kierowca.data.upload

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.rethrowIfCancellation
import pl.lorveno.kierowca.data.sync.NetworkMonitor
import pl.lorveno.kierowca.diagnostics.AppDiagnostics

class PhotoUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    private val database = DriverDatabase.get(appContext)
    private val dao = database.photoUploadDao()
    private val routeActionDao = database.routeActionDao()
    private val routeActionOutbox = RouteActionOutbox(appContext)
    private val repository = DriverRepository(appContext)

    override suspend fun doWork(): Result {
        // Returns before touching the record, so running offline never counts as an attempt.
        if (!NetworkMonitor(applicationContext).isCurrentlyValidated()) return Result.retry()
        val clientRequestId = inputData.getString(KEY_CLIENT_REQUEST_ID) ?: return Result.failure()
        val upload = dao.find(clientRequestId) ?: return Result.failure()
        // A missing file can never succeed later, so it is stored as a permanent failure with no
        // attempt counted.
        if (!File(upload.localPath).exists()) {
            dao.updateStatus(
                clientRequestId,
                PhotoUploadStatus.FailedPermanent.storageValue,
                progress = 0,
                lastError = PhotoUploadFailureDetails.local("Lokalny plik zdjęcia nie istnieje. Zdjęcie nie zostało zapisane."),
                attemptIncrement = 0,
            )
            return Result.failure()
        }

        // This is the only update that increments the attempt count, so each real upload try is
        // counted once.
        dao.updateStatus(clientRequestId, PhotoUploadStatus.Uploading.storageValue, progress = 10, lastError = null, attemptIncrement = 1)
        setProgress(workDataOf(KEY_PROGRESS to 10))

        return try {
            // Progress 70 is set before the call, so it marks an upload in flight, not bytes sent.
            setProgress(workDataOf(KEY_PROGRESS to 70))
            val result = repository.uploadQueuedPhoto(upload)
            dao.updateStatus(
                clientRequestId,
                PhotoUploadStatus.Verifying.storageValue,
                progress = 90,
                lastError = null,
                attemptIncrement = 0,
            )
            setProgress(workDataOf(KEY_PROGRESS to 90))
            val receipt = result.receipt
            // A receipt mismatch throws through error(), so it takes the same catch path as
            // network errors and is classified by ApiErrorMapper.
            if (!PhotoUploadReceiptVerifier.matches(upload, receipt)) {
                error("Serwer nie potwierdził zgodności zdjęcia. Zdjęcie nie zostało zapisane.")
            }
            dao.markConfirmed(clientRequestId, receipt.serverPhotoId)
            enqueueRouteActionsWaitingForPhoto(clientRequestId)
            Result.success()
        } catch (throwable: Throwable) {
            // Rethrowing cancellation keeps a stopped worker from being recorded as a failed
            // upload.
            throwable.rethrowIfCancellation()
            val mapped = ApiErrorMapper.map(throwable)
            AppDiagnostics.reportNonFatal(
                throwable,
                "photo_upload_worker",
                mapOf(
                    "client_request_id" to clientRequestId,
                    "route_id" to upload.routeId,
                    "api_error_kind" to mapped.kind.name,
                    "api_error_code" to mapped.code,
                    "api_status_code" to mapped.statusCode,
                    "retryable" to mapped.retryable,
                ),
            )
            // The stored status follows only the retryable flag, so a retryable Auth error is
            // saved as FailedRetryable.
            val status = if (mapped.retryable) PhotoUploadStatus.FailedRetryable else PhotoUploadStatus.FailedPermanent
            dao.updateStatus(
                clientRequestId,
                status.storageValue,
                progress = 0,
                lastError = PhotoUploadFailureDetails.fromApiError(mapped),
                attemptIncrement = 0,
            )
            // Auth errors are never retried by WorkManager, even when marked retryable.
            if (mapped.retryable && mapped.kind != ApiErrorKind.Auth) Result.retry() else Result.failure()
        }
    }

    /**
     * Only waiting actions that reference this client request id are enqueued, and the others keep
     * waiting.
     */
    private suspend fun enqueueRouteActionsWaitingForPhoto(clientRequestId: String) {
        routeActionDao.waitingForPhotosActions()
            .filter { entity -> routeActionReferencesPhotoClientRequest(entity, clientRequestId) }
            .forEach { routeAction -> routeActionOutbox.enqueueWorker(routeAction.clientActionId) }
    }

    companion object {
        const val KEY_CLIENT_REQUEST_ID = "clientRequestId"
        const val KEY_PROGRESS = "progress"

        fun uniqueWorkName(clientRequestId: String): String = "photo-upload-$clientRequestId"
    }
}
