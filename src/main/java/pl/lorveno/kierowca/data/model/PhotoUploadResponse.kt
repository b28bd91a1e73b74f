/*
 * Pairs a RoutePhotoDto with its PhotoUploadReceiptDto; neither part may be null.
 */
package pl.lorveno.kierowca.data.model

data class PhotoUploadResponse(
    val photo: RoutePhotoDto,
    val receipt: PhotoUploadReceiptDto,
)
