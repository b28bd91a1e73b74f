// Stand-in for the company's backend, not the real server: an in-process HTTP + WebSocket server
// on 127.0.0.1 (okhttp3 MockWebServer) that answers the app's MobileDriverApi and realtime channel
// from in-memory state, plus the office's side of things for tests and the start launcher.
package pl.lorveno.kierowca.stub

import java.io.File
import java.net.InetAddress
import java.time.LocalDate
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import pl.lorveno.kierowca.data.model.CancelLeaveRequestBody
import pl.lorveno.kierowca.data.model.CreateLeaveRequestBody
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.LeaveDocumentListResponse
import pl.lorveno.kierowca.data.model.LeaveDocumentResponse
import pl.lorveno.kierowca.data.model.LeaveCalendarResponse
import pl.lorveno.kierowca.data.model.LeaveForecastBody
import pl.lorveno.kierowca.data.model.LeaveForecastResponse
import pl.lorveno.kierowca.data.model.LeaveRequestListResponse
import pl.lorveno.kierowca.data.model.LeaveRequestResponse
import pl.lorveno.kierowca.data.model.LeaveRequestTypesResponse
import pl.lorveno.kierowca.data.model.LeaveSummaryResponse
import pl.lorveno.kierowca.data.model.PushTokenBody
import pl.lorveno.kierowca.data.model.RealtimeStatusBody
import pl.lorveno.kierowca.data.model.RoutePointDto
import pl.lorveno.kierowca.data.model.TachographReminderTaskDto

/** One request as a handler sees it: path parameters, JSON body or multipart form. */
internal class Call(val request: RecordedRequest, val params: List<String>) {
    class FormPart(val bytes: ByteArray, val filename: String?, val contentType: String?)

    var token = ""
    private val text by lazy { request.body.readUtf8() }

    fun <T> body(type: Class<T>): T =
        runCatching { gson.fromJson(text, type) }.getOrNull() ?: throw ApiFailure(400, "INVALID_BODY", "Nieprawidłowa treść żądania.")

    inline fun <reified T> body(): T = body(T::class.java)

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)

    val form: Map<String, FormPart> by lazy {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw ApiFailure(400, "NOT_MULTIPART", "Oczekiwano formularza multipart.")
        val parts = HashMap<String, FormPart>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (name != null) parts[name] = FormPart(bytes, Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1), part.headers["Content-Type"])
            }
        }
        parts
    }

    /** A text field of the form; absent and blank are the same. */
    fun text(name: String): String? = form[name]?.bytes?.decodeToString()?.takeIf { it.isNotBlank() }
}

/**
 * Start with `StubBackend().start()`; the app's base URL is then [apiBaseUrl]. The seed is read
 * from [seedFile] (relative paths resolve against the project directory when run by Maven). All
 * state lives in memory and is guarded by one lock, so handlers and office methods never interleave.
 */
class StubBackend(seedFile: File = File("stubs/seed.json")) : AutoCloseable {
    private val server = MockWebServer()
    private val lock = Any()
    private val state = StubState.load(seedFile)
    private val realtime = StubRealtime(state.seed.realtime) { baseUrl }
    private val api = StubApi(state, realtime, { baseUrl }, ::publish)
    private val leave = state.leave

    /** server.url("/") would say "localhost"; the literal address avoids an IPv6-first lookup. */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}/"
    val apiBaseUrl: String get() = "${baseUrl}api/"

    /** The day the seed's day offsets were counted from. */
    val today: LocalDate get() = state.today
    val driverId: String get() = state.driver.id
    val phoneNumber: String get() = state.seed.driver.phoneNumber

    fun start(port: Int = 0): StubBackend = apply {
        server.dispatcher = dispatcher
        server.serverSocketFactory = realtime.sockets
        server.start(InetAddress.getByName("127.0.0.1"), port)
        println("[stub] serwer zastępczy działa: $apiBaseUrl")
    }

    override fun close() {
        realtime.close()
        server.shutdown()
    }

    // The SMS gateway's part

    /** The last login code texted to this number (any notation), or null if none was sent. */
    fun lastOtp(phoneNumber: String = this.phoneNumber): String? =
        synchronized(lock) { api.lastOtp(phoneNumber) }

    // The office's side: each change moves the sync versions and pushes hints to the driver's channel

    /** Plans a new route; origin and destination are place ids from the seed (e.g. "POZ"). Returns its id. */
    fun addRoute(
        date: LocalDate, origin: String, destination: String, startsAt: String = "08:00",
        contractor: String = "Kontrahent Zachód (fikcyjny)", unloadingDate: LocalDate? = null,
    ): String = office {
        val id = state.newId("R")
        state.routes[id] = RouteRecord(state.newRoute(id, date, unloadingDate, startsAt, origin, destination, contractor, null, null, "T1", null))
        id
    }

    /** Any change a dispatcher makes, e.g. `changeRoute(id) { it.copy(status = "ANULOWANA") }`. */
    fun changeRoute(routeId: String, change: (DriverRouteDto) -> DriverRouteDto) = office {
        val record = state.routes[routeId] ?: error("Nie ma kursu $routeId")
        record.route = change(record.route)
    }

    /** The office changes one of the company's app settings, e.g. `changeSetting("routeLocationMode", "required")`. */
    fun changeSetting(name: String, value: String) = office { state.seed.settings.addProperty(name, value) }

    fun decideLeaveRequest(id: String, approved: Boolean, comment: String? = null) = office { leave.decide(id, approved, comment) }

    fun addTachographTask(id: String, type: String, label: String) = office { state.tachographTasks += TachographReminderTaskDto(id, type, label) }

    // Sessions and the live channel

    /** Ends every session of the driver: the next HTTP call, broadcasting/auth included, gets 401. */
    fun revokeToken() = synchronized(lock) { api.sessions.clear() }

    fun dropLiveConnections() = realtime.dropAll()

    // What the app sent, for assertions

    fun route(routeId: String): DriverRouteDto = synchronized(lock) { state.routeDto(state.record(routeId)) }
    fun routeActions(routeId: String): List<RouteAction> = synchronized(lock) { state.record(routeId).actions.values.toList() }
    fun routePoints(routeId: String): List<RoutePointDto> = synchronized(lock) { state.record(routeId).points.values.toList() }
    val pushToken: PushTokenBody? get() = synchronized(lock) { api.pushToken }
    val realtimeStatuses: List<RealtimeStatusBody> get() = synchronized(lock) { api.realtimeStatuses.toList() }
    val notifyNewRoutes: Boolean get() = synchronized(lock) { state.notifyNewRoutes }
    /** Sessions still open (logged in and neither logged out nor revoked). */
    val openSessions: Int get() = synchronized(lock) { api.sessions.size }
    fun liveSubscriptions(): List<String> = realtime.subscriptions()

    private fun <T> office(block: () -> T): T = synchronized(lock) { block().also { publish() } }

    /** Pushes a DriverMobileSyncHint for every scope whose version moved. */
    private fun publish() {
        state.changedScopes().forEach { s ->
            realtime.push(
                "private-driver-mobile.${state.driver.id}", "DriverMobileSyncHint",
                mapOf("type" to "driver_sync_hint", "scope" to s.scope, "date" to s.date, "routeId" to s.routeId,
                    "version" to s.version, "checksum" to s.checksum),
            )
        }
    }

    private class Endpoint(val method: String, path: String, val auth: Boolean, val handle: (Call) -> Any) {
        val pattern = Regex(path.replace(Regex("""\{\w+}"""), "([^/]+)"))
    }

    private fun on(method: String, path: String, auth: Boolean = true, handle: (Call) -> Any) = Endpoint(method, path, auth, handle)

    private val endpoints = listOf(
        on("POST", "auth/request-otp", auth = false, handle = api::requestOtp),
        on("POST", "auth/verify-otp", auth = false, handle = api::verifyOtp),
        on("POST", "auth/logout", handle = api::logout),
        on("GET", "bootstrap", handle = api::bootstrap),
        on("GET", "sync-state", handle = api::syncState),
        on("GET", "routes/{id}") { api.route(it.params[0]) },
        on("POST", "routes/{id}/start", handle = api::startRoute),
        on("POST", "routes/{id}/finish", handle = api::finishRoute),
        on("POST", "routes/{id}/complete") { api.completeRoute(it.params[0]) },
        on("POST", "routes/{id}/points", handle = api::storePoints),
        on("POST", "routes/{id}/photos", handle = api::uploadPhoto),
        on("DELETE", "photos/{id}") { api.deletePhoto(it.params[0]) },
        on("GET", "photos/{id}/file") { c ->
            val file = api.photoFile(c.params[0])
            MockResponse().setHeader("Content-Type", file.mimeType ?: "application/octet-stream").setBody(Buffer().write(file.bytes))
        },
        on("POST", "dispatch-sheet-photos", handle = api::uploadDispatchSheet),
        on("PUT", "push-token", handle = api::storePushToken),
        on("DELETE", "push-token") { api.deletePushToken() },
        on("POST", "broadcasting/auth", handle = api::broadcastAuth),
        on("PUT", "realtime-status", handle = api::storeRealtimeStatus),
        on("GET", "notification-preferences") { api.notificationPreferences() },
        on("PUT", "notification-preferences", handle = api::updateNotificationPreferences),
        on("POST", "tachograph-reminder/acknowledge", handle = api::acknowledgeTachograph),
        on("GET", "leave-request-types") { LeaveRequestTypesResponse(leave.types()) },
        on("GET", "leave-summary") { LeaveSummaryResponse(leave.summary()) },
        on("POST", "leave-forecast") { LeaveForecastResponse(leave.forecast(it.body<LeaveForecastBody>())) },
        on("GET", "leave-requests") { LeaveRequestListResponse(leave.requestDtos()) },
        on("POST", "leave-requests") { LeaveRequestResponse(leave.create(it.body<CreateLeaveRequestBody>())) },
        on("GET", "leave-requests/calendar") { c ->
            LeaveCalendarResponse(leave.calendar(parseDate(c.query("from"), "from"), parseDate(c.query("to"), "to")))
        },
        on("GET", "leave-requests/{id}") { LeaveRequestResponse(leave.request(it.params[0])) },
        on("POST", "leave-requests/{id}/cancel") { LeaveRequestResponse(leave.cancel(it.params[0], it.body<CancelLeaveRequestBody>())) },
        on("GET", "leave-requests/{id}/documents") { LeaveDocumentListResponse(leave.documents(it.params[0])) },
        on("POST", "leave-requests/{id}/documents") { c ->
            LeaveDocumentResponse(leave.addDocument(c.params[0], c.text("documentType"), c.form["file"]))
        },
    )

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.requestUrl?.encodedPath.orEmpty()
            return try {
                if (path.startsWith("/app/")) return realtime.upgrade(path.removePrefix("/app/"))
                val route = path.removePrefix("/api/mobile/driver/")
                val (endpoint, params) = endpoints.firstNotNullOfOrNull { e ->
                    e.pattern.matchEntire(route)?.takeIf { e.method == request.method && route != path }?.let { e to it.groupValues.drop(1) }
                } ?: throw ApiFailure(404, "NOT_FOUND", "Nie ma takiego adresu: ${request.method} $path")
                synchronized(lock) {
                    val call = Call(request, params)
                    if (endpoint.auth) api.authenticate(call)
                    val result = endpoint.handle(call)
                    if (request.method != "GET") publish()
                    result as? MockResponse ?: json(200, result)
                }
            } catch (failure: ApiFailure) {
                json(failure.status, mapOf("code" to failure.code, "message" to failure.message, "retryable" to failure.retryable))
            } catch (bug: Exception) {
                bug.printStackTrace()
                json(500, mapOf("code" to "STUB_ERROR", "message" to "Błąd serwera zastępczego: $bug", "retryable" to false))
            }
        }
    }

    private fun json(status: Int, body: Any) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))
}
