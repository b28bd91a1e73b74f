package pl.lorveno.kierowca.data.upload

import pl.lorveno.kierowca.data.model.DispatchSheetUploadReceiptDto

object DispatchSheetUploadReceiptVerifier {
    /**
     * Same rule as PhotoUploadReceiptVerifier: the receipt must name this upload and carry a
     * matching hash, ignoring case.
     */
    fun matches(
        upload: DispatchSheetUploadEntity,
        receipt: DispatchSheetUploadReceiptDto
    ): Boolean =
        receipt.clientRequestId == upload.clientRequestId &&
            receipt.contentSha256.lowercase() == upload.contentSha256.lowercase()
}
