// Stand-in for the company's backend, not the real server: the driver API's work on sessions,
// routes, photos, GPS points, dispatch sheets and reminders (leave requests are in StubLeave).
package pl.lorveno.kierowca.stub

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlin.math.roundToInt
import pl.lorveno.kierowca.data.model.AcknowledgeTachographReminderBody
import pl.lorveno.kierowca.data.model.AcknowledgeTachographReminderResponse
import pl.lorveno.kierowca.data.model.AppUpdateDto
import pl.lorveno.kierowca.data.model.BootstrapResponse
import pl.lorveno.kierowca.data.model.BroadcastAuthBody
import pl.lorveno.kierowca.data.model.BroadcastAuthResponse
import pl.lorveno.kierowca.data.model.CompleteRouteResponse
import pl.lorveno.kierowca.data.model.DispatchSheetPhotoDto
import pl.lorveno.kierowca.data.model.DispatchSheetUploadReceiptDto
import pl.lorveno.kierowca.data.model.DispatchSheetUploadResponse
import pl.lorveno.kierowca.data.model.DriverSessionDto
import pl.lorveno.kierowca.data.model.FinishRouteBody
import pl.lorveno.kierowca.data.model.NotificationPreferencesBody
import pl.lorveno.kierowca.data.model.NotificationPreferencesDto
import pl.lorveno.kierowca.data.model.OtpResponse
import pl.lorveno.kierowca.data.model.PhotoUploadReceiptDto
import pl.lorveno.kierowca.data.model.PhotoUploadResponse
import pl.lorveno.kierowca.data.model.PushTokenBody
import pl.lorveno.kierowca.data.model.RealtimeStatusBody
import pl.lorveno.kierowca.data.model.RequestOtpBody
import pl.lorveno.kierowca.data.model.RouteActionResponse
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.model.RoutePointBatchBody
import pl.lorveno.kierowca.data.model.RoutePointsResponse
import pl.lorveno.kierowca.data.model.RouteResponse
import pl.lorveno.kierowca.data.model.RoutesBucketDto
import pl.lorveno.kierowca.data.model.StartRouteBody
import pl.lorveno.kierowca.data.model.SyncStateResponse
import pl.lorveno.kierowca.data.model.VerifyOtpBody
import pl.lorveno.kierowca.data.model.VerifyOtpResponse

internal class StubApi(
    private val state: StubState,
    private val realtime: StubRealtime,
    private val baseUrl: () -> String,
    /** Recomputes the sync scopes and pushes hints; called before reading a version a change just moved. */
    private val publish: () -> Unit,
) {
    private class Otp(val code: String, val expiresAt: Instant, var attempts: Int = 0)

    private val random = SecureRandom()
    private val otps = HashMap<String, Otp>()
    /** The SMS gateway's outbox: the last code sent to each phone number. */
    private val sms = HashMap<String, String>()
    val sessions = HashMap<String, OffsetDateTime>()
    private val answered = HashMap<String, Any>()
    var pushToken: PushTokenBody? = null
    val realtimeStatuses = mutableListOf<RealtimeStatusBody>()

    // Sessions

    fun requestOtp(c: Call): OtpResponse {
        val phone = phone(c.body<RequestOtpBody>().phoneNumber)
        if (phone != phone(state.seed.driver.phoneNumber)) {
            throw ApiFailure(422, "PHONE_NOT_REGISTERED", "Ten numer telefonu nie jest przypisany do żadnego kierowcy.")
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        otps[phone] = Otp(code, Instant.now().plusSeconds(OTP_SECONDS))
        sms[phone] = code
        println("[stub] SMS do +48$phone: kod logowania $code")
        return OtpResponse(true, "+48 *** *** ${phone.takeLast(3)}", OTP_SECONDS.toInt())
    }

    fun lastOtp(phoneNumber: String): String? = sms[phone(phoneNumber)]

    /** A code works once, for five minutes, and five wrong tries burn it. */
    fun verifyOtp(c: Call): VerifyOtpResponse {
        val body = c.body<VerifyOtpBody>()
        val phone = phone(body.phoneNumber)
        val otp = otps[phone]
        if (otp == null || Instant.now().isAfter(otp.expiresAt) || otp.code != body.code.trim()) {
            if (otp != null && ++otp.attempts >= 5) otps.remove(phone)
            throw ApiFailure(422, "INVALID_OTP", "Kod jest nieprawidłowy lub wygasł.")
        }
        otps.remove(phone)
        val token = ByteArray(24).also(random::nextBytes).hex()
        val expiresAt = OffsetDateTime.now().plusDays(30).withNano(0)
        sessions[token] = expiresAt
        println("[stub] zalogowano kierowcę ${state.driver.id} na urządzeniu ${body.deviceName} (${body.device.deviceId})")
        return VerifyOtpResponse(true, token, expiresAt.toString(), state.driver)
    }

    fun authenticate(c: Call) {
        val token = c.request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val expiresAt = token?.let(sessions::get)
        if (token == null || expiresAt == null || OffsetDateTime.now().isAfter(expiresAt)) {
            throw ApiFailure(401, "UNAUTHENTICATED", "Sesja wygasła. Zaloguj się ponownie.")
        }
        c.token = token
    }

    fun logout(c: Call): Map<String, Boolean> = mapOf("ok" to (sessions.remove(c.token) != null))

    // Bootstrap and sync

    fun bootstrap(c: Call): BootstrapResponse {
        val date = c.query("date")?.let { parseDate(it, "date") } ?: state.today
        val settings = state.settings(date)
        if (date.isBefore(LocalDate.parse(settings.minDate)) || date.isAfter(LocalDate.parse(settings.maxDate))) {
            throw ApiFailure(422, "DATE_OUT_OF_RANGE", "Wybrana data jest poza dostępnym zakresem.")
        }
        return BootstrapResponse(
            session = DriverSessionDto(state.driver, now()),
            routes = RoutesBucketDto(state.routesOn(date.toString()).map(state::routeDto)),
            driverAppSettings = settings,
            dispatchSheetReminder = state.dispatchReminder(date),
            tachographReminder = state.tachograph(),
            notificationPreferences = NotificationPreferencesDto(state.notifyNewRoutes),
            realtime = realtime.config(),
            syncState = SyncStateResponse(state.scopesFor(date, null)),
            appUpdate = appUpdate(c.request.getHeader("X-Driver-App-Version")),
        )
    }

    /** Offered only to a build older than the newest one (or one that does not say which it is). */
    private fun appUpdate(clientVersion: String?): AppUpdateDto? {
        val latest = state.seed.appUpdate
        val (client, newest) = listOf(clientVersion ?: "0", latest.latestVersionName.orEmpty()).map { v -> v.split('.').map { it.trim().toIntOrNull() ?: 0 } }
        val older = client.zip(newest).firstOrNull { (a, b) -> a != b }?.let { (a, b) -> a < b } ?: (client.size < newest.size)
        return if (older) latest.copy(checkedAt = now()) else null
    }

    fun syncState(c: Call): SyncStateResponse {
        val date = c.query("date")?.let { parseDate(it, "date") } ?: state.today
        val routeId = c.query("routeId")?.also { state.record(it) }
        return SyncStateResponse(state.scopesFor(date, routeId))
    }

    fun route(routeId: String) =
        RouteResponse(state.routeDto(state.record(routeId)), SyncStateResponse(listOf(state.scope("route_detail", routeId = routeId))))

    // Route lifecycle: ZAPLANOWANA -> (start) W TRAKCIE -> (finish) ZAKOŃCZONA

    fun startRoute(c: Call): RouteActionResponse = c.body<StartRouteBody>().let {
        routeAction(c.params[0], RouteAction(it.clientActionId, "start", it.loadingWeight, it.loadingNotes, it.occurredAt,
            it.photoClientRequestIds, it.workflowVersion, it.completedStepIds))
    }

    fun finishRoute(c: Call): RouteActionResponse = c.body<FinishRouteBody>().let {
        routeAction(c.params[0], RouteAction(it.clientActionId, "finish", it.unloadingWeight, it.unloadingNotes, it.occurredAt,
            it.photoClientRequestIds, it.workflowVersion, it.completedStepIds))
    }

    private fun routeAction(routeId: String, action: RouteAction): RouteActionResponse {
        val record = state.record(routeId)
        if (action.clientActionId.isBlank()) throw ApiFailure(422, "CLIENT_ACTION_ID_REQUIRED", "Brak identyfikatora operacji.")
        // A repeat of an action already applied answers with the route as it is now and changes nothing.
        if (record.actions.containsKey(action.clientActionId)) return RouteActionResponse(true, true, state.routeDto(record))
        val start = action.type == "start"
        val status = record.route.status
        if (status != if (start) "ZAPLANOWANA" else "W TRAKCIE") throw statusConflict(status)
        val s = state.settings()
        val stage = if (start) "loading" else "unloading"
        val stageName = if (start) "załadunku" else "rozładunku"
        if (action.weight == null && (if (start) s.loadingWeightRequirement else s.unloadingWeightRequirement) == "required") {
            throw ApiFailure(422, "WEIGHT_REQUIRED", "Podaj tonaż $stageName.")
        }
        val routePhotos = state.photos.values.filter { it.routeId == routeId }
        val missing = action.photoClientRequestIds - routePhotos.mapNotNull { it.clientRequestId }.toSet()
        if (missing.isNotEmpty()) {
            // The app sends a stage only after its photos are confirmed, so this is worth a retry.
            throw ApiFailure(422, "PHOTOS_NOT_UPLOADED", "Serwer nie ma jeszcze wszystkich zdjęć etapu (${missing.size}).", retryable = true)
        }
        if ((if (start) s.loadingPhotoRequirement else s.unloadingPhotoRequirement) == "required" && routePhotos.none { it.stage == stage }) {
            throw ApiFailure(422, "PHOTO_REQUIRED", "Dodaj zdjęcie z $stageName.")
        }
        record.actions[action.clientActionId] = action
        val notes = action.notes?.trim()?.ifEmpty { null }
        val next = if (start) "W TRAKCIE" else "ZAKOŃCZONA"
        record.route = if (start) {
            record.route.copy(status = next, driverStatus = next, loadingWeight = action.weight, loadingNotes = notes)
        } else {
            record.route.copy(status = next, driverStatus = next, unloadingWeight = action.weight, unloadingNotes = notes)
        }
        return RouteActionResponse(true, false, state.routeDto(record))
    }

    private fun statusConflict(status: String) = when (status) {
        "ZAPLANOWANA" -> ApiFailure(409, "ROUTE_NOT_STARTED", "Kurs nie został jeszcze rozpoczęty.")
        "W TRAKCIE" -> ApiFailure(409, "ROUTE_ALREADY_STARTED", "Kurs został już rozpoczęty.")
        "ZAKOŃCZONA" -> ApiFailure(409, "ROUTE_ALREADY_FINISHED", "Kurs został już zakończony.")
        else -> ApiFailure(409, "ROUTE_CHANGED_BY_OFFICE", "Biuro zmieniło ten kurs (status: $status). Odśwież kursy.")
    }

    /** Closes the route for the office; possible from the day of unloading on. */
    fun completeRoute(routeId: String): CompleteRouteResponse {
        val record = state.record(routeId)
        if (state.settings().allowRouteCompletion != true) {
            throw ApiFailure(403, "ROUTE_COMPLETION_DISABLED", "Kończenie kursów w aplikacji jest wyłączone.")
        }
        record.route.completedAt?.let { return CompleteRouteResponse(true, true, "Kurs był już zakończony.", it, state.routeDto(record)) }
        if (record.route.status !in setOf("W TRAKCIE", "ZAKOŃCZONA")) throw statusConflict(record.route.status)
        if (state.today.isBefore(LocalDate.parse(record.route.unloadingDate ?: record.route.routeDate))) {
            throw ApiFailure(422, "ROUTE_COMPLETION_TOO_EARLY", "Zakończenie kursu jest dostępne w dniu zaplanowanego rozładunku.")
        }
        val at = now()
        record.route = record.route.copy(
            status = "ZAKOŃCZONA", driverStatus = "ZAKOŃCZONA", operationalStatus = "ZREALIZOWANA",
            completedAt = at, operationalCompletedAt = at, completedByDriver = state.driver,
        )
        return CompleteRouteResponse(true, false, "Kurs zakończony.", at, state.routeDto(record))
    }

    // Photos and dispatch sheets

    private class Upload(val bytes: ByteArray, val sha: String, val name: String?, val mimeType: String?)

    /** Reads the photo part and checks it against the contentSha256 the app computed before sending. */
    private fun upload(c: Call): Upload {
        val part = c.form["photo"]?.takeIf { it.bytes.isNotEmpty() } ?: throw ApiFailure(422, "PHOTO_MISSING", "Brak pliku zdjęcia.")
        val sha = sha256(part.bytes)
        val declared = c.text("contentSha256")
        if (declared != null && !declared.equals(sha, ignoreCase = true)) {
            throw ApiFailure(422, "CONTENT_SHA256_MISMATCH", "Zdjęcie dotarło niekompletne: suma kontrolna się nie zgadza.")
        }
        return Upload(part.bytes, sha, part.filename, part.contentType)
    }

    /** The same Idempotency-Key gets the first answer again; nothing is stored twice. */
    private inline fun <T : Any> once(c: Call, kind: String, block: () -> T): T {
        val key = c.request.getHeader("Idempotency-Key")?.takeIf { it.isNotBlank() }
            ?: throw ApiFailure(400, "IDEMPOTENCY_KEY_REQUIRED", "Brak nagłówka Idempotency-Key.")
        @Suppress("UNCHECKED_CAST")
        return answered["$kind:$key"] as T? ?: block().also { answered["$kind:$key"] = it }
    }

    fun uploadPhoto(c: Call): PhotoUploadResponse = once(c, "photo") {
        val routeId = c.params[0]
        val record = state.record(routeId)
        if (record.route.status !in setOf("ZAPLANOWANA", "W TRAKCIE", "ZAKOŃCZONA")) throw statusConflict(record.route.status)
        val upload = upload(c)
        val id = state.newId("PH")
        val createdAt = now()
        val photo = RoutePhotoDto(
            id = id, routeId = routeId, clientRequestId = c.text("clientRequestId"), contentSha256 = upload.sha,
            source = c.text("source") ?: "camera", stage = c.text("stage") ?: "other", workflowVersion = c.text("workflowVersion"),
            workflowStepId = c.text("workflowStepId"), workflowDocumentId = c.text("workflowDocumentId"),
            originalName = upload.name, mimeType = upload.mimeType, size = upload.bytes.size.toLong(),
            url = "${baseUrl()}api/mobile/driver/photos/$id/file", takenAt = c.text("takenAt"),
            latitude = c.text("latitude")?.toDoubleOrNull(), longitude = c.text("longitude")?.toDoubleOrNull(),
            locationAccuracyMeters = c.text("locationAccuracyMeters")?.toDoubleOrNull(), createdAt = createdAt,
            canDelete = true, deleteUntil = OffsetDateTime.parse(createdAt).plusHours(24).toString(),
        )
        state.photos[id] = photo
        state.files[id] = StoredFile(upload.bytes, upload.mimeType)
        PhotoUploadResponse(photo, PhotoUploadReceiptDto(photo.clientRequestId.orEmpty(), id, upload.sha, createdAt))
    }

    /** Today's sheet; replacePhotoId swaps out one sent earlier. */
    fun uploadDispatchSheet(c: Call): DispatchSheetUploadResponse = once(c, "sheet") {
        if (!state.dispatchReminder(state.today).canUpload) {
            throw ApiFailure(422, "DISPATCH_SHEET_NOT_REQUIRED", "Dziś nie trzeba wysyłać zdjęcia karty spedycyjnej.")
        }
        val upload = upload(c)
        c.text("replacePhotoId")?.let { old ->
            state.sheets.remove(old) ?: throw ApiFailure(404, "PHOTO_NOT_FOUND", "Nie znaleziono zdjęcia karty do zastąpienia.")
            state.files.remove(old)
        }
        val id = state.newId("DS")
        val photo = DispatchSheetPhotoDto(
            id, state.driver.id, state.today.toString(), c.text("clientRequestId"), upload.sha, c.text("source") ?: "camera",
            upload.mimeType, upload.bytes.size.toLong(), c.text("takenAt"), c.text("latitude")?.toDoubleOrNull(),
            c.text("longitude")?.toDoubleOrNull(), c.text("locationAccuracyMeters")?.toDoubleOrNull(), now(),
        )
        state.sheets[id] = photo
        state.files[id] = StoredFile(upload.bytes, upload.mimeType)
        DispatchSheetUploadResponse(
            photo, state.dispatchReminder(state.today),
            DispatchSheetUploadReceiptDto(photo.clientRequestId.orEmpty(), id, upload.sha, photo.createdAt),
        )
    }

    fun deletePhoto(id: String): Map<String, Boolean> {
        state.photos[id]?.let { photo ->
            if (!state.routeDto(state.record(photo.routeId)).photos.first { it.id == id }.canDelete) {
                throw ApiFailure(409, "PHOTO_LOCKED", "Tego zdjęcia nie można już usunąć.")
            }
            state.photos.remove(id)
        } ?: state.sheets.remove(id) ?: throw ApiFailure(404, "PHOTO_NOT_FOUND", "Nie znaleziono zdjęcia.")
        state.files.remove(id)
        return mapOf("ok" to true)
    }

    fun photoFile(id: String): StoredFile =
        state.files[id]?.takeIf { id in state.photos || id in state.sheets } ?: throw ApiFailure(404, "PHOTO_NOT_FOUND", "Nie znaleziono zdjęcia.")

    // GPS points

    /** Progress and arrival come from the newest point against the route's loading and unloading places. */
    fun storePoints(c: Call): RoutePointsResponse {
        val routeId = c.params[0]
        val record = state.record(routeId)
        if (record.route.status != "W TRAKCIE") {
            throw ApiFailure(409, "ROUTE_POINTS_INVALID_STATUS", "Kurs nie jest w trakcie, więc punkty trasy nie są przyjmowane.")
        }
        val points = c.body<RoutePointBatchBody>().points
        if (points.any { it.lat !in -90.0..90.0 || it.lon !in -180.0..180.0 }) {
            throw ApiFailure(422, "ROUTE_POINTS_INVALID", "Nieprawidłowe współrzędne punktu trasy.")
        }
        val fresh = points.filter { it.clientPointId !in record.points }
        fresh.forEach { record.points[it.clientPointId] = it }
        val last = record.points.values.maxByOrNull { it.timestamp }
        val origin = record.route.originNavigation
        val destination = record.route.destinationNavigation
        var progress: Double? = null
        var remaining: Int? = null
        var offRoute = false
        var arrived = record.route.arrivedAt != null
        if (last != null && origin?.latitude != null && origin.longitude != null && destination?.latitude != null && destination.longitude != null) {
            val total = distanceMeters(origin, destination.latitude!!, destination.longitude!!)
            val left = distanceMeters(destination, last.lat, last.lon)
            val done = distanceMeters(origin, last.lat, last.lon)
            remaining = left.roundToInt()
            progress = if (total > 0) ((1000 * (total - left) / total).roundToInt() / 1000.0).coerceIn(0.0, 1.0) else 1.0
            // A point far off the straight line between the two places makes a long detour.
            offRoute = done + left - total > state.seed.offRouteMeters
            arrived = arrived || left <= state.seed.arrivalRadiusMeters
        }
        record.route = record.route.copy(
            trackingStatus = if (arrived) "arrived" else if (offRoute) "off_route" else "tracking",
            arrivedAt = record.route.arrivedAt ?: if (arrived) now() else null,
        )
        publish()
        return RoutePointsResponse(true, fresh.size, progress, remaining, arrived, offRoute, state.scope("route_detail", routeId = routeId).version)
    }

    // Realtime, notifications and reminders

    /** Signs only the driver's own channel and the channel shared by all drivers (id 0). */
    fun broadcastAuth(c: Call): BroadcastAuthResponse {
        val body = c.body<BroadcastAuthBody>()
        if (!Regex("""\d+\.\d+""").matches(body.socket_id)) throw ApiFailure(422, "INVALID_SOCKET_ID", "Nieprawidłowy identyfikator połączenia.")
        if (body.channel_name !in setOf("private-driver-mobile.${state.driver.id}", "private-driver-mobile.0")) {
            throw ApiFailure(403, "CHANNEL_FORBIDDEN", "Brak dostępu do tego kanału.")
        }
        return BroadcastAuthResponse(realtime.sign(body.socket_id, body.channel_name))
    }

    fun storeRealtimeStatus(c: Call): Map<String, Boolean> {
        realtimeStatuses += c.body<RealtimeStatusBody>()
        return mapOf("ok" to true)
    }

    fun storePushToken(c: Call): Map<String, Boolean> {
        pushToken = c.body<PushTokenBody>()
        return mapOf("ok" to true)
    }

    fun deletePushToken(): Map<String, Boolean> = mapOf("ok" to (pushToken != null)).also { pushToken = null }

    fun notificationPreferences() = NotificationPreferencesDto(state.notifyNewRoutes)

    fun updateNotificationPreferences(c: Call): NotificationPreferencesDto {
        state.notifyNewRoutes = c.body<NotificationPreferencesBody>().notifyNewRoutes
        return notificationPreferences()
    }

    fun acknowledgeTachograph(c: Call): AcknowledgeTachographReminderResponse {
        val ids = c.body<AcknowledgeTachographReminderBody>().taskIds.toSet()
        // ok says whether anything was still open; a repeated acknowledgement changes nothing.
        return AcknowledgeTachographReminderResponse(state.tachographTasks.removeAll { it.id in ids }, state.tachograph())
    }

    private companion object {
        const val OTP_SECONDS = 300L

        /** The national number: digits only, without the 48 country code. */
        fun phone(raw: String) = raw.filter(Char::isDigit).let { if (it.length == 11 && it.startsWith("48")) it.drop(2) else it }
    }
}
