package pl.lorveno.kierowca.data.upload

import android.content.Context
import android.net.Uri
import androidx.work.WorkManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import pl.lorveno.kierowca.data.PhotoUploadMetadata

/**
 * The dispatch-sheet photo of a work date, kept as a private copy plus a DAO record until
 * DispatchSheetUploadWorker has it confirmed, like PhotoUploadOutbox does for cargo photos.
 */
class DispatchSheetUploadOutbox(
    private val context: Context,
    private val dao: DispatchSheetUploadDao = DriverDatabase.get(context).dispatchSheetUploadDao(),
    private val workManager: WorkManager = WorkManager.getInstance(context)
) {
    fun observeVisibleForWorkDate(workDate: String): Flow<List<DispatchSheetUploadEntity>> =
        dao.observeVisibleForWorkDate(workDate)

    /**
     * replacePhotoId names the sheet photo already on the server that this one replaces, if any.
     */
    suspend fun enqueue(
        workDate: String,
        replacePhotoId: String?,
        uri: Uri,
        source: String,
        metadata: PhotoUploadMetadata
    ): DispatchSheetUploadEntity = withContext(Dispatchers.IO) {
        val id = UUID.randomUUID().toString()
        val contentType = context.contentResolver.getType(uri) ?: "image/jpeg"
        val target = outboxFile(context, "dispatch-sheet-outbox", id, contentType)
        val entity = DispatchSheetUploadEntity(
            clientRequestId = id,
            workDate = workDate,
            replacePhotoId = replacePhotoId,
            localPath = target.absolutePath,
            source = source,
            takenAt = metadata.takenAt,
            latitude = metadata.latitude,
            longitude = metadata.longitude,
            locationAccuracyMeters = metadata.locationAccuracyMeters,
            mimeType = contentType,
            contentSha256 = copyAndHash(context, uri, target),
            size = target.length()
        )
        dao.upsert(entity)
        enqueueWorker(id)
        entity
    }

    suspend fun retry(clientRequestId: String) {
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

    private fun enqueueWorker(clientRequestId: String) =
        workManager.enqueueUploadWork<DispatchSheetUploadWorker>(DispatchSheetUploadWorker.uniqueWorkName(clientRequestId), clientRequestId)
}
