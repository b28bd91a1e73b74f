@file:JvmName("PhotoUploadOutboxKt")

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
import java.util.concurrent.TimeUnit
import pl.lorveno.kierowca.data.model.RoutePhotoDto

/**
 * A matching id is enough when the server sends no hash. A hash that is sent must match, ignoring
 * case.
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
    val targetDir = File(context.filesDir, folder).apply { mkdirs() }
    return File(targetDir, "$id.$extension")
}

/**
 * One upload job per clientRequestId, started once a connection exists and retried with backoff.
 */
internal inline fun <reified W : ListenableWorker> WorkManager.enqueueUploadWork(uniqueWorkName: String, clientRequestId: String) {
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
    // REPLACE drops any queued or running job for the same id, so retry starts a fresh job
    // with the reset attempt count.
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
    // Each byte becomes two lowercase hex digits (byte -1 gives "ff"), so the result is 64
    // characters long.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
