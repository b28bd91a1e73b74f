/*
 * Holds photos taken for a route in a local outbox until a background job uploads them. enqueue
 * copies the picked content into app-private storage while hashing it, stores a row keyed by a
 * random clientRequestId, and then schedules one unique WorkManager job named from that id. retry
 * resets the row and schedules the job again, and discard cancels the job and removes the file and
 * the row. The row is written before the job is scheduled because the job receives only the id.
 * Rows are matched to server photos or receipts by clientRequestId and SHA-256 hex hash.
 */
package pl.lorveno.kierowca.data.upload

import android.content.Context
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import pl.lorveno.kierowca.data.PhotoUploadMetadata
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.RoutePhotoDto

/**
 * The DAO and WorkManager default to app-wide instances and can be passed in instead, for example
 * in tests.
 */
class PhotoUploadOutbox(
    private val context: Context,
    private val dao: PhotoUploadDao = DriverDatabase.get(context).photoUploadDao(),
    private val workManager: WorkManager = WorkManager.getInstance(context)
) {
    fun observeVisibleForRoute(routeId: String): Flow<List<PhotoUploadEntity>> =
        dao.observeVisibleForRoute(routeId)

    fun observeQueuedUploads(): Flow<List<PhotoUploadEntity>> =
        dao.observeQueuedUploads()

    suspend fun enqueue(
        routeId: String,
        uri: Uri,
        source: String,
        metadata: PhotoUploadMetadata,
        stage: String = "other",
        workflowVersion: String? = null,
        workflowStepId: String? = null,
        workflowDocumentId: String? = null
    ): PhotoUploadEntity = withContext(Dispatchers.IO) {
        // The random id names the file, keys the row, is passed to the job and is how the server
        // links a photo back to this upload.
        val id = UUID.randomUUID().toString()
        // A null type from the resolver falls back to JPEG, so the stored mimeType and the file
        // extension agree.
        val contentType = context.contentResolver.getType(uri) ?: "image/jpeg"
        val target = outboxFile(context, "photo-upload-outbox", id, contentType)
        // The hash covers exactly the bytes written to the private copy, so it describes the file
        // that will be uploaded.
        val contentSha256 = copyAndHash(context, uri, target)
        val entity = PhotoUploadEntity(
            clientRequestId = id,
            routeId = routeId,
            localPath = target.absolutePath,
            source = source,
            stage = stage,
            workflowVersion = workflowVersion,
            workflowStepId = workflowStepId,
            workflowDocumentId = workflowDocumentId,
            takenAt = metadata.takenAt,
            latitude = metadata.latitude,
            longitude = metadata.longitude,
            locationAccuracyMeters = metadata.locationAccuracyMeters,
            mimeType = contentType,
            size = target.length(),
            contentSha256 = contentSha256
        )
        // The row is saved before the job is scheduled, so the job can always look it up by the id
        // it receives.
        dao.upsert(entity)
        enqueueWorker(id)
        entity
    }

    suspend fun retry(clientRequestId: String) {
        // An unknown id returns quietly and schedules nothing.
        val record = dao.find(clientRequestId) ?: return
        // The status goes back to Pending and the attempt count to 0, so the retried upload starts
        // again from a clean state.
        dao.upsert(
            record.copy(
                status = PhotoUploadStatus.Pending.storageValue,
                attemptCount = 0,
                lastError = null,
                updatedAtEpochMillis = System.currentTimeMillis()
            )
        )
        enqueueWorker(clientRequestId)
    }

    suspend fun discard(clientRequestId: String) {
        // The job is cancelled first so it does not keep uploading a file that is about to be
        // deleted; if no row exists, only this cancel happens.
        workManager.cancelUniqueWork(PhotoUploadWorker.uniqueWorkName(clientRequestId))
        val record = dao.find(clientRequestId)
        if (record != null) {
            File(record.localPath).delete()
            dao.delete(record.clientRequestId)
        }
    }

    // Drops local uploads of this route that are confirmed locally or already present on the server.
    suspend fun discardConfirmedServerPhotos(route: DriverRouteDto) {
        // discard is called once for each matching upload, and each call cancels that upload's job
        // and deletes its file.
        dao.allRecords()
            .filter { it.routeId == route.id }
            .filter { upload ->
                upload.status == PhotoUploadStatus.Confirmed.storageValue ||
                    route.photos.orEmpty().any { serverPhoto ->
                        serverPhotoConfirmsUpload(upload, serverPhoto)
                    }
            }
            .forEach { discard(it.clientRequestId) }
    }

    private fun enqueueWorker(clientRequestId: String) =
        workManager.enqueueUploadWork<PhotoUploadWorker>(PhotoUploadWorker.uniqueWorkName(clientRequestId), clientRequestId)
}

/**
 * A server photo with a blank hash counts as confirmation when the ids match; otherwise the hashes
 * must match ignoring case, for example "AB12…" equals the local "ab12…".
 */
fun serverPhotoConfirmsUpload(
    upload: PhotoUploadEntity,
    serverPhoto: RoutePhotoDto
): Boolean =
    serverPhoto.clientRequestId == upload.clientRequestId &&
        (
            serverPhoto.contentSha256.isNullOrBlank() ||
                serverPhoto.contentSha256.equals(upload.contentSha256, ignoreCase = true)
            )

/**
 * The private copy of a picked file: unknown types are treated as JPEG, and any unlisted type gets a
 * "jpg" extension.
 */
internal fun outboxFile(context: Context, folder: String, id: String, contentType: String): File {
    val extension = when (contentType) {
        "image/webp" -> "webp"
        "image/png" -> "png"
        "application/pdf" -> "pdf"
        else -> "jpg"
    }
    // mkdirs makes sure the folder under filesDir exists before the file is created in it.
    val targetDir = File(context.filesDir, folder).apply { mkdirs() }
    return File(targetDir, "$id.$extension")
}

/**
 * One upload job per clientRequestId, started once a connection exists and retried with backoff.
 */
internal inline fun <reified W : ListenableWorker> WorkManager.enqueueUploadWork(uniqueWorkName: String, clientRequestId: String) {
    // The job receives only the id under the key "clientRequestId"; everything else is read from
    // the stored row.
    val request = OneTimeWorkRequestBuilder<W>()
        .setInputData(
            workDataOf(
                "clientRequestId" to clientRequestId
            )
        )
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    enqueueUniqueWork(
        uniqueWorkName,
        ExistingWorkPolicy.REPLACE,
        request
    )
}

internal fun copyAndHash(context: Context, sourceUri: Uri, target: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    context.contentResolver.openInputStream(sourceUri).use { input ->
        requireNotNull(input) { "Nie można odczytać zdjęcia." }
        target.outputStream().use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
                output.write(buffer, 0, read)
            }
        }
    }
    // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives a 64-character string.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
