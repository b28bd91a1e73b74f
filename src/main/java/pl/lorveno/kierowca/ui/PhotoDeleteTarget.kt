/*
 * Tells apart deleting a photo already on the server from deleting an entry of the local upload
 * outbox.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity

internal sealed class PhotoDeleteTarget {
    data class Server(val photo: RoutePhotoDto) : PhotoDeleteTarget()
    data class Upload(val upload: PhotoUploadEntity) : PhotoDeleteTarget()
}
