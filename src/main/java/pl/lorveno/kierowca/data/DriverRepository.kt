/*
 * Wraps a MobileDriverApi for the driver app and handles the session. A successful verifyOtp saves
 * the access token in TokenStore. Nearly every later call reads that token back through
 * requireToken and sends it as a Bearer authorization header, so calling them before login, or
 * after logout clears the store, throws IllegalStateException. Most methods build a request body,
 * make one API call and unwrap the response's data field. The upload methods read bytes from a
 * content URI or a queued local file and send them as multipart parts along with plain-text
 * fields.
 */
package pl.lorveno.kierowca.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import pl.lorveno.kierowca.data.api.ApiFactory
import pl.lorveno.kierowca.data.api.MobileDriverApi
import pl.lorveno.kierowca.data.model.AcknowledgeTachographReminderBody
import pl.lorveno.kierowca.data.model.BootstrapResponse
import pl.lorveno.kierowca.data.model.BroadcastAuthBody
import pl.lorveno.kierowca.data.model.BroadcastAuthResponse
import pl.lorveno.kierowca.data.model.CancelLeaveRequestBody
import pl.lorveno.kierowca.data.model.CompleteRouteResponse
import pl.lorveno.kierowca.data.model.CreateLeaveRequestBody
import pl.lorveno.kierowca.data.model.DispatchSheetUploadResponse
import pl.lorveno.kierowca.data.model.DriverDto
import pl.lorveno.kierowca.data.model.DriverLeaveCalendarEntryDto
import pl.lorveno.kierowca.data.model.DriverLeaveDocumentDto
import pl.lorveno.kierowca.data.model.DriverLeaveForecastDto
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto
import pl.lorveno.kierowca.data.model.DriverLeaveSummaryDto
import pl.lorveno.kierowca.data.model.FinishRouteBody
import pl.lorveno.kierowca.data.model.LeaveForecastBody
import pl.lorveno.kierowca.data.model.NotificationPreferencesBody
import pl.lorveno.kierowca.data.model.NotificationPreferencesDto
import pl.lorveno.kierowca.data.model.OtpResponse
import pl.lorveno.kierowca.data.model.PhotoUploadResponse
import pl.lorveno.kierowca.data.model.PushTokenBody
import pl.lorveno.kierowca.data.model.RealtimeStatusBody
import pl.lorveno.kierowca.data.model.RequestOtpBody
import pl.lorveno.kierowca.data.model.RouteActionResponse
import pl.lorveno.kierowca.data.model.RoutePointBatchBody
import pl.lorveno.kierowca.data.model.RoutePointsResponse
import pl.lorveno.kierowca.data.model.RouteResponse
import pl.lorveno.kierowca.data.model.StartRouteBody
import pl.lorveno.kierowca.data.model.SyncStateResponse
import pl.lorveno.kierowca.data.model.TachographReminderDto
import pl.lorveno.kierowca.data.model.VerifyOtpBody
import pl.lorveno.kierowca.data.upload.DispatchSheetUploadEntity
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity
import java.io.File
import java.security.MessageDigest
import java.util.UUID

/**
 * Default parameters can refer to earlier ones, so the default DeviceInfoProvider gets the same
 * TokenStore instance that the repository uses, including one passed in by the caller.
 */
class DriverRepository(
    private val context: Context,
    private val api: MobileDriverApi = ApiFactory.mobileDriverApi(),
    private val tokenStore: TokenStore = TokenStore(context),
    private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider(context, tokenStore),
) {
    /**
     * This is the first login step and the only call here besides verifyOtp that sends no
     * authorization header.
     */
    suspend fun requestOtp(phoneNumber: String): OtpResponse {
        return api.requestOtp(RequestOtpBody(phoneNumber = phoneNumber))
    }

    /**
     * The body includes deviceInfoProvider.currentDeviceInfo(), read at call time. On success the
     * token is saved before the driver is returned.
     */
    suspend fun verifyOtp(phoneNumber: String, code: String, deviceName: String): DriverDto {
        val response = api.verifyOtp(
            VerifyOtpBody(
                phoneNumber = phoneNumber,
                code = code,
                deviceName = deviceName,
                device = deviceInfoProvider.currentDeviceInfo(),
            )
        )
        val token = response.accessToken ?: error("Brak tokenu sesji.")
        tokenStore.save(token)
        return response.driver ?: error("Brak danych kierowcy.")
    }

    /**
     * A null date is passed to the API unchanged.
     */
    suspend fun bootstrap(date: String? = null): BootstrapResponse = api.bootstrap(
        authorization = authHeader(requireToken()),
        date = date,
    )

    /**
     * Only the tachographReminder field of the API response is returned to the caller.
     */
    suspend fun acknowledgeTachographReminder(taskIds: List<String>): TachographReminderDto = api.acknowledgeTachographReminder(
        authorization = authHeader(requireToken()),
        body = AcknowledgeTachographReminderBody(taskIds = taskIds),
    ).tachographReminder

    suspend fun route(routeId: String): RouteResponse = api.route(
        authorization = authHeader(requireToken()),
        routeId = routeId,
    )

    /**
     * This method and the other leave methods below return only the response's data field.
     */
    suspend fun leaveRequests(): List<DriverLeaveRequestDto> = api.leaveRequests(
        authorization = authHeader(requireToken()),
    ).data

    suspend fun leaveSummary(): DriverLeaveSummaryDto = api.leaveSummary(
        authorization = authHeader(requireToken()),
    ).data

    /**
     * Takes the same fields as createLeaveRequest, minus idempotencyKey and note, but posts them
     * to the forecast endpoint.
     */
    suspend fun leaveForecast(
        dateFrom: String,
        dateTo: String,
        type: String,
        requestMode: String,
        requestedQuantity: Int?,
        details: Map<String, String>,
    ): DriverLeaveForecastDto = api.leaveForecast(
        authorization = authHeader(requireToken()),
        body = LeaveForecastBody(
            type = type,
            dateFrom = dateFrom,
            dateTo = dateTo,
            requestMode = requestMode,
            requestedQuantity = requestedQuantity,
            details = details,
        ),
    ).data

    suspend fun leaveCalendar(
        from: String,
        to: String,
    ): List<DriverLeaveCalendarEntryDto> = api.leaveCalendar(
        authorization = authHeader(requireToken()),
        from = from,
        to = to,
    ).data

    /**
     * Fetches a single leave request by id.
     */
    suspend fun leaveRequest(id: String): DriverLeaveRequestDto = api.leaveRequest(
        authorization = authHeader(requireToken()),
        id = id,
    ).data

    /**
     * The idempotency key comes from the caller and goes into the body. Unlike uploadPhoto, this
     * method does not generate one, so a retry must pass the same key to be sent as the same
     * request.
     */
    suspend fun createLeaveRequest(
        dateFrom: String,
        dateTo: String,
        type: String,
        requestMode: String,
        requestedQuantity: Int?,
        details: Map<String, String>,
        idempotencyKey: String,
        note: String?,
    ): DriverLeaveRequestDto = api.createLeaveRequest(
        authorization = authHeader(requireToken()),
        body = CreateLeaveRequestBody(
            dateFrom = dateFrom,
            dateTo = dateTo,
            type = type,
            requestMode = requestMode,
            requestedQuantity = requestedQuantity,
            details = details,
            idempotencyKey = idempotencyKey,
            note = note,
        ),
    ).data

    /**
     * expectedVersion is sent as the body's expectedVersion field. The caller should pass the version it
     * last read for this request.
     */
    suspend fun cancelLeaveRequest(
        id: String,
        expectedVersion: Long,
        comment: String? = null,
    ): DriverLeaveRequestDto = api.cancelLeaveRequest(
        authorization = authHeader(requireToken()),
        id = id,
        body = CancelLeaveRequestBody(
            comment = comment,
            expectedVersion = expectedVersion,
        ),
    ).data

    /**
     * Lists the documents attached to the leave request with this id.
     */
    suspend fun leaveDocuments(id: String): List<DriverLeaveDocumentDto> = api.leaveDocuments(
        authorization = authHeader(requireToken()),
        id = id,
    ).data

    /**
     * Reads the document at the content URI fully into memory, checks it against the 20 MB limit
     * and sends it as multipart field "file" with documentType as a text part.
     */
    suspend fun uploadLeaveDocument(
        id: String,
        documentType: String,
        uri: Uri,
    ): DriverLeaveDocumentDto {
        val contentResolver = context.contentResolver
        // The MIME type falls back to application/octet-stream when the provider reports none.
        val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
        // metadata ends up null when the query returns no cursor or the cursor has no first row.
        // In that case both the size and the file name use their fallbacks.
        val metadata = contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) null else {
                // Indexes 0 and 1 follow the order of the projection array, display name first and
                // size second.
                cursor.getString(0) to cursor.getLong(1)
            }
        }
        val size = metadata?.second ?: 0L
        // 20 * 1024 * 1024 = 20,971,520 bytes. The size comes from provider metadata. When the
        // provider returns no row, the size falls back to 0 and passes this check, so the bytes
        // read below are checked too.
        if (size > 20 * 1024 * 1024) error("Dokument jest za duży. Maksymalny rozmiar pliku to 20 MB.")
        // A null stream from openInputStream throws here instead of sending an empty file.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Nie można odczytać wybranego dokumentu.")
        // For example, a 25,000,000-byte document whose provider returned no metadata row has size
        // 0 and passes the first check. It is rejected here, after it has been read.
        if (bytes.size > 20 * 1024 * 1024) error("Dokument jest za duży. Maksymalny rozmiar pliku to 20 MB.")
        // A missing or blank display name is sent as "dokument".
        val filename = metadata?.first?.takeIf { it.isNotBlank() } ?: "dokument"
        val file = MultipartBody.Part.createFormData(
            "file",
            filename,
            bytes.toRequestBody(mimeType.toMediaTypeOrNull()),
        )

        // The token is read only after the file has been read, so a missing session is reported
        // after the read.
        return api.uploadLeaveDocument(
            authorization = authHeader(requireToken()),
            id = id,
            file = file,
            documentType = documentType.toPlainTextBody(),
        ).data
    }

    /**
     * Sends routeId with the token and returns the API response unchanged.
     */
    suspend fun completeRoute(routeId: String): CompleteRouteResponse = api.completeRoute(
        authorization = authHeader(requireToken()),
        routeId = routeId,
    )

    /**
     * The caller builds the StartRouteBody. This method only adds the token and route id.
     */
    suspend fun startRoute(
        routeId: String,
        request: StartRouteBody,
    ): RouteActionResponse = api.startRoute(
        authorization = authHeader(requireToken()),
        routeId = routeId,
        body = request,
    )

    /**
     * Same shape as startRoute, but calls the finish endpoint with a FinishRouteBody.
     */
    suspend fun finishRoute(
        routeId: String,
        request: FinishRouteBody,
    ): RouteActionResponse = api.finishRoute(
        authorization = authHeader(requireToken()),
        routeId = routeId,
        body = request,
    )

    /**
     * Sends a caller-built batch of route points for routeId.
     */
    suspend fun storeRoutePoints(
        routeId: String,
        request: RoutePointBatchBody,
    ): RoutePointsResponse = api.storeRoutePoints(
        authorization = authHeader(requireToken()),
        routeId = routeId,
        body = request,
    )

    /**
     * Wraps the single flag in a NotificationPreferencesBody and returns the server's resulting
     * preferences.
     */
    suspend fun updateNotificationPreferences(notifyNewRoutes: Boolean): NotificationPreferencesDto = api.updateNotificationPreferences(
        authorization = authHeader(requireToken()),
        body = NotificationPreferencesBody(notifyNewRoutes = notifyNewRoutes),
    )

    /**
     * A null routeId is passed to the API unchanged.
     */
    suspend fun syncState(date: String, routeId: String? = null): SyncStateResponse = api.syncState(
        authorization = authHeader(requireToken()),
        date = date,
        routeId = routeId,
    )

    /**
     * The body uses the snake_case names socket_id and channel_name for the socket id and channel
     * being authorized.
     */
    suspend fun broadcastAuth(socketId: String, channelName: String): BroadcastAuthResponse = api.broadcastAuth(
        authorization = authHeader(requireToken()),
        body = BroadcastAuthBody(socket_id = socketId, channel_name = channelName),
    )

    /**
     * Unlike deletePushToken, this method throws when there is no session.
     */
    suspend fun storePushToken(token: String) {
        api.storePushToken(
            authorization = authHeader(requireToken()),
            body = PushTokenBody(token = token),
        )
    }

    /**
     * The status is sent in the body as reverbStatus. socketId and error are optional.
     */
    suspend fun storeRealtimeStatus(status: String, socketId: String? = null, error: String? = null) {
        api.storeRealtimeStatus(
            authorization = authHeader(requireToken()),
            body = RealtimeStatusBody(reverbStatus = status, socketId = socketId, error = error),
        )
    }

    /**
     * Returns silently when no token is stored. runCatching discards any exception from the API
     * call, so this method never reports a failed delete.
     */
    suspend fun deletePushToken() {
        val token = tokenStore.read() ?: return
        runCatching {
            api.deletePushToken(authorization = authHeader(token))
        }
    }

    /**
     * Builds a fresh client request id for every call. Calling it again for the same photo
     * therefore sends a new idempotency key. Queued retries go through uploadQueuedPhoto instead,
     * which reuses a stored key.
     */
    suspend fun uploadPhoto(
        routeId: String,
        uri: Uri,
        source: String,
        stage: String = "other",
        metadata: PhotoUploadMetadata = PhotoUploadMetadata(),
        workflowVersion: String? = null,
        workflowStepId: String? = null,
        workflowDocumentId: String? = null,
    ): PhotoUploadResponse {
        val contentResolver = context.contentResolver
        // The MIME type falls back to image/jpeg when the provider reports none.
        val mimeType = contentResolver.getType(uri) ?: "image/jpeg"
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Nie mozna odczytac zdjecia.")
        // One UUID serves both as the idempotency key and as the clientRequestId text part.
        val clientRequestId = UUID.randomUUID().toString()
        // The hash is taken over exactly the bytes sent in the photo part.
        val contentSha256 = bytes.sha256()

        // The part file name is always "ladunek.jpg", whatever the actual MIME type.
        val photoPart = MultipartBody.Part.createFormData(
            "photo",
            "ladunek.jpg",
            bytes.toRequestBody(mimeType.toMediaTypeOrNull()),
        )

        // Each metadata field is looked up by key in the map from toMultipartTextParts(). A key
        // absent from the map gives null for that part.
        return api.uploadPhoto(
            authorization = authHeader(requireToken()),
            idempotencyKey = clientRequestId,
            routeId = routeId,
            photo = photoPart,
            clientRequestId = clientRequestId.toPlainTextBody(),
            contentSha256 = contentSha256.toPlainTextBody(),
            source = source.toRequestBody("text/plain".toMediaTypeOrNull()),
            stage = stage.toPlainTextBody(),
            workflowVersion = workflowVersion?.toPlainTextBody(),
            workflowStepId = workflowStepId?.toPlainTextBody(),
            workflowDocumentId = workflowDocumentId?.toPlainTextBody(),
            takenAt = metadata.toMultipartTextParts()["takenAt"],
            latitude = metadata.toMultipartTextParts()["latitude"],
            longitude = metadata.toMultipartTextParts()["longitude"],
            locationAccuracyMeters = metadata.toMultipartTextParts()["locationAccuracyMeters"],
        )
    }

    /**
     * Sends a photo saved earlier to upload.localPath, reusing the stored clientRequestId and
     * contentSha256. Retrying the same entity therefore sends the same key and hash.
     * File.readBytes throws if the file no longer exists.
     */
    suspend fun uploadQueuedPhoto(upload: PhotoUploadEntity): PhotoUploadResponse {
        val file = File(upload.localPath)
        val photoPart = MultipartBody.Part.createFormData(
            "photo",
            file.name,
            file.readBytes().toRequestBody(upload.mimeType.toMediaTypeOrNull()),
        )

        return api.uploadPhoto(
            authorization = authHeader(requireToken()),
            idempotencyKey = upload.clientRequestId,
            routeId = upload.routeId,
            photo = photoPart,
            clientRequestId = upload.clientRequestId.toPlainTextBody(),
            contentSha256 = upload.contentSha256.toPlainTextBody(),
            source = upload.source.toPlainTextBody(),
            stage = upload.stage.toPlainTextBody(),
            workflowVersion = upload.workflowVersion?.toPlainTextBody(),
            workflowStepId = upload.workflowStepId?.toPlainTextBody(),
            workflowDocumentId = upload.workflowDocumentId?.toPlainTextBody(),
            takenAt = PhotoUploadMetadata(upload.takenAt, upload.latitude, upload.longitude, upload.locationAccuracyMeters).toMultipartTextParts()["takenAt"],
            latitude = PhotoUploadMetadata(upload.takenAt, upload.latitude, upload.longitude, upload.locationAccuracyMeters).toMultipartTextParts()["latitude"],
            longitude = PhotoUploadMetadata(upload.takenAt, upload.latitude, upload.longitude, upload.locationAccuracyMeters).toMultipartTextParts()["longitude"],
            locationAccuracyMeters = PhotoUploadMetadata(upload.takenAt, upload.latitude, upload.longitude, upload.locationAccuracyMeters).toMultipartTextParts()["locationAccuracyMeters"],
        )
    }

    /**
     * Like uploadQueuedPhoto but for the dispatch sheet endpoint. It sends no route id, stage or
     * workflow fields, and adds replacePhotoId when the entity has one.
     */
    suspend fun uploadQueuedDispatchSheetPhoto(upload: DispatchSheetUploadEntity): DispatchSheetUploadResponse {
        val file = File(upload.localPath)
        val photoPart = MultipartBody.Part.createFormData(
            "photo",
            file.name,
            file.readBytes().toRequestBody(upload.mimeType.toMediaTypeOrNull()),
        )

        return api.uploadDispatchSheetPhoto(
            authorization = authHeader(requireToken()),
            idempotencyKey = upload.clientRequestId,
            photo = photoPart,
            clientRequestId = upload.clientRequestId.toPlainTextBody(),
            contentSha256 = upload.contentSha256.toPlainTextBody(),
            source = upload.source.toPlainTextBody(),
            takenAt = PhotoUploadMetadata(upload.takenAt, upload.latitude, upload.longitude, upload.locationAccuracyMeters).toMultipartTextParts()["takenAt"],
            latitude = PhotoUploadMetadata(upload.takenAt, upload.latitude, upload.longitude, upload.locationAccuracyMeters).toMultipartTextParts()["latitude"],
            longitude = PhotoUploadMetadata(upload.takenAt, upload.latitude, upload.longitude, upload.locationAccuracyMeters).toMultipartTextParts()["longitude"],
            locationAccuracyMeters = PhotoUploadMetadata(upload.takenAt, upload.latitude, upload.longitude, upload.locationAccuracyMeters).toMultipartTextParts()["locationAccuracyMeters"],
            replacePhotoId = upload.replacePhotoId?.toPlainTextBody(),
        )
    }

    /**
     * Deletes the photo with this id.
     */
    suspend fun deletePhoto(photoId: String) {
        api.deletePhoto(
            authorization = authHeader(requireToken()),
            photoId = photoId,
        )
    }

    /**
     * The token is read once and used for both server calls, first deleting the push token and
     * then logging out. runCatching discards each call's failure, so the local token is cleared
     * even when the server cannot be reached. With notifyServer false, only the local token is
     * cleared.
     */
    suspend fun logout(notifyServer: Boolean = true) {
        val token = tokenStore.read()
        if (token != null && notifyServer) {
            runCatching {
                api.deletePushToken(authorization = authHeader(token))
            }
            runCatching {
                api.logout(authorization = authHeader(token))
            }
        }
        tokenStore.clear()
    }

    /**
     * Tells whether a session token is currently stored.
     */
    suspend fun hasToken(): Boolean = tokenStore.read() != null

    /**
     * Returns null instead of throwing when no session exists, so callers can load images without
     * a session.
     */
    suspend fun imageAuthHeader(): String? = tokenStore.read()?.let(::authHeader)

    /**
     * This is the single point where authenticated calls fail before any network request when no
     * token is stored.
     */
    private suspend fun requireToken(): String = tokenStore.read() ?: error("Brak aktywnej sesji.")

    /**
     * For example, token "abc" gives "Bearer abc".
     */
    private fun authHeader(token: String): String = "Bearer $token"

    /**
     * Wraps a string as a text/plain request body for multipart text fields.
     */
    private fun String.toPlainTextBody(): RequestBody = toRequestBody("text/plain".toMediaTypeOrNull())

    /**
     * Formatter treats each byte as unsigned for %02x, so a byte of -1 becomes "ff". The 32-byte
     * digest always gives 64 lowercase hex characters.
     */
    private fun ByteArray.sha256(): String = MessageDigest.getInstance("SHA-256")
        .digest(this)
        .joinToString(separator = "") { "%02x".format(it) }
}
