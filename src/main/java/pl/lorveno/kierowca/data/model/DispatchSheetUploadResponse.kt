/*
 * Upload reply bundling photo, reminder and receipt; none of them may be null.
 */
package pl.lorveno.kierowca.data.model

data class DispatchSheetUploadResponse(
    val photo: DispatchSheetPhotoDto,
    val reminder: DispatchSheetReminderDto,
    val receipt: DispatchSheetUploadReceiptDto
)
