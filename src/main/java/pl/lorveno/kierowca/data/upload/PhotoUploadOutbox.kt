package pl.lorveno.kierowca.data.upload

import android.content.Context
import android.net.Uri
import androidx.work.WorkManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import pl.lorveno.kierowca.data.PhotoUploadMetadata
import pl.lorveno.kierowca.data.model.DriverRouteDto

/**
 * Keeps each picked file as a private copy plus a DAO record, and runs at most one upload job per
 * clientRequestId.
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
        val id = UUID.randomUUID().toString()
        val contentType = context.contentResolver.getType(uri) ?: "image/jpeg"
        val target = outboxFile(context, "photo-upload-outbox", id, contentType)
        // Hashing while copying ties the stored hash to the bytes in the copy, not to the source
        // uri, whose content may change later.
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
        // The record is saved before the worker is queued, so the worker can look it up by id.
        dao.upsert(entity)
        enqueueWorker(id)
        entity
    }

    suspend fun retry(clientRequestId: String) {
        // An unknown id is ignored, and no job is queued.
        val record = dao.find(clientRequestId) ?: return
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
        // The job is cancelled first, so it does not run against a file and record that are being
        // removed.
        workManager.cancelUniqueWork(PhotoUploadWorker.uniqueWorkName(clientRequestId))
        val record = dao.find(clientRequestId)
        if (record != null) {
            File(record.localPath).delete()
            dao.delete(record.clientRequestId)
        }
    }

    // Drops local uploads of this route that are confirmed locally or already present on the server.
    suspend fun discardConfirmedServerPhotos(route: DriverRouteDto) {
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
