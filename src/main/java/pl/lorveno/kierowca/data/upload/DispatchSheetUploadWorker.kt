/*
 * Uploads one queued dispatch-sheet photo in the background under WorkManager, and records each
 * stage of the upload in the photo's queue row. The input data carries a client request id. The
 * worker uses it to load the queued row and find the local file, marks the row as uploading, and
 * sends the photo through the repository. It then checks the server's receipt against the queued
 * item, stores the server photo id, and removes both the local file and the row. Any thrown error
 * is mapped to an API error and reported. The error is then stored as a retryable or permanent
 * failure, and the returned Result tells WorkManager whether to run the work again.
 */
package pl.lorveno.kierowca.data.upload

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import pl.lorveno.kierowca.data.ApiErrorKind
import pl.lorveno.kierowca.data.ApiErrorMapper
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.rethrowIfCancellation
import pl.lorveno.kierowca.data.sync.NetworkMonitor
import pl.lorveno.kierowca.diagnostics.AppDiagnostics

class DispatchSheetUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    private val dao = DriverDatabase.get(appContext).dispatchSheetUploadDao()
    private val repository = DriverRepository(appContext)

    override suspend fun doWork(): Result {
        // Without a validated network the row is left untouched and WorkManager is asked to run
        // this work again later.
        if (!NetworkMonitor(applicationContext).isCurrentlyValidated()) {
            return Result.retry()
        }
        // A missing id or queue row leaves nothing to upload, so the work ends without a retry.
        val clientRequestId = inputData.getString(KEY_CLIENT_REQUEST_ID) ?: return Result.failure()
        val item = dao.find(clientRequestId) ?: return Result.failure()
        val file = File(item.localPath)
        // A missing file cannot appear on a later attempt, so the row is marked as a permanent
        // failure.
        if (!file.exists()) {
            dao.updateStatus(
                clientRequestId,
                PhotoUploadStatus.FailedPermanent.storageValue,
                0,
                PhotoUploadFailureDetails.local(
                    "Lokalny plik zdjęcia karty spedycyjnej nie istnieje. Zdjęcie nie zostało zapisane.",
                ),
                0,
            )
            return Result.failure()
        }

        // Progress of 10 is written both to the row and, on the next line, to WorkManager's
        // progress data for observers.
        dao.updateStatus(
            clientRequestId,
            PhotoUploadStatus.Uploading.storageValue,
            10,
            null,
            1,
        )
        setProgress(workDataOf(KEY_PROGRESS to 10))

        return try {
            setProgress(workDataOf(KEY_PROGRESS to 70))
            val result = repository.uploadQueuedDispatchSheetPhoto(item)
            dao.updateStatus(
                clientRequestId,
                PhotoUploadStatus.Verifying.storageValue,
                90,
                null,
                0,
            )
            setProgress(workDataOf(KEY_PROGRESS to 90))
            val receipt = result.receipt
            // error() throws IllegalStateException here, so a mismatched receipt goes through the
            // same catch path as a failed request.
            if (!DispatchSheetUploadReceiptVerifier.matches(item, receipt)) {
                error("Serwer nie potwierdził zgodności zdjęcia karty spedycyjnej. Zdjęcie nie zostało zapisane.")
            }
            dao.markConfirmed(
                clientRequestId,
                receipt.serverPhotoId,
            )
            file.delete()
            dao.delete(clientRequestId)
            Result.success()
        } catch (error: Throwable) {
            // Cancellation is passed back up instead of being recorded as an upload failure.
            error.rethrowIfCancellation()
            val apiError = ApiErrorMapper.map(error)
            AppDiagnostics.reportNonFatal(
                error,
                "dispatch_sheet_upload_worker",
                mapOf(
                    "client_request_id" to clientRequestId,
                    "api_error_kind" to apiError.kind.name,
                    "api_error_code" to apiError.code,
                    "api_status_code" to apiError.statusCode,
                    "retryable" to apiError.retryable,
                ),
            )
            val status = if (apiError.retryable) {
                PhotoUploadStatus.FailedRetryable
            } else {
                PhotoUploadStatus.FailedPermanent
            }
            dao.updateStatus(
                clientRequestId,
                status.storageValue,
                0,
                PhotoUploadFailureDetails.fromApiError(apiError),
                0,
            )
            // A retryable Auth error is saved as FailedRetryable but still returns failure(), so
            // WorkManager will not retry it on its own.
            if (apiError.retryable && apiError.kind != ApiErrorKind.Auth) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }

    companion object {
        const val KEY_CLIENT_REQUEST_ID = "clientRequestId"
        const val KEY_PROGRESS = "progress"

        /**
         * For id "abc" this gives "dispatch-sheet-upload-abc", which gives each request its own
         * unique work name.
         */
        fun uniqueWorkName(clientRequestId: String): String =
            "dispatch-sheet-upload-$clientRequestId"
    }
}
