/*
 * Holds an optional capture time and location for a photo upload and turns the values that are set
 * into plain-text multipart parts keyed by field name.
 */
package pl.lorveno.kierowca.data

import java.io.Serializable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

data class PhotoUploadMetadata(
    val takenAt: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationAccuracyMeters: Double? = null
) : Serializable

fun PhotoUploadMetadata.toMultipartTextParts(): Map<String, RequestBody> =
    buildMap {
        // Null fields are skipped, so metadata with every field null yields an empty map; numbers
        // are sent as Double.toString text, e.g. 52.1 becomes "52.1".
        takenAt?.let { put("takenAt", it.toPlainTextBody()) }
        latitude?.let { put("latitude", it.toString().toPlainTextBody()) }
        longitude?.let { put("longitude", it.toString().toPlainTextBody()) }
        locationAccuracyMeters?.let { put("locationAccuracyMeters", it.toString().toPlainTextBody()) }
    }

private fun String.toPlainTextBody(): RequestBody =
    toRequestBody("text/plain".toMediaTypeOrNull())
