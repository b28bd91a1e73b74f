/*
 * Holds one photo picked for a route stage before upload; the creation time defaults to the moment
 * the object is built.
 */
package pl.lorveno.kierowca.ui

import android.net.Uri

data class PreparingPhotoUpload(
    val id: String,
    val routeId: String,
    val uri: Uri,
    val stage: String,
    val workflowStepId: String?,
    val workflowDocumentId: String?,
    val createdAtEpochMillis: Long = System.currentTimeMillis()
)
