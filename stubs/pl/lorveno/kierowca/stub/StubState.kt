// Stand-in for the company's backend, not the real server: the in-memory state it serves, loaded
// from stubs/seed.json, and the sync scopes whose versions and checksums follow that state.
package pl.lorveno.kierowca.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import pl.lorveno.kierowca.data.model.AppUpdateDto
import pl.lorveno.kierowca.data.model.DispatchSheetPhotoDto
import pl.lorveno.kierowca.data.model.DispatchSheetReminderDto
import pl.lorveno.kierowca.data.model.DriverAppSettingsDto
import pl.lorveno.kierowca.data.model.DriverDto
import pl.lorveno.kierowca.data.model.DriverRouteDto
import pl.lorveno.kierowca.data.model.LeaveRequestsConfigDto
import pl.lorveno.kierowca.data.model.NavigationPointDto
import pl.lorveno.kierowca.data.model.RoutePhotoDto
import pl.lorveno.kierowca.data.model.RoutePhotosByStageDto
import pl.lorveno.kierowca.data.model.RoutePointDto
import pl.lorveno.kierowca.data.model.SyncScopeDto
import pl.lorveno.kierowca.data.model.TachographReminderDto
import pl.lorveno.kierowca.data.model.TruckDto

internal val gson = Gson()

/** Thrown by any handler; the dispatcher turns it into the error body ApiErrorMapper reads. */
internal class ApiFailure(val status: Int, val code: String, message: String, val retryable: Boolean = false) :
    RuntimeException(message)

internal fun now(): String = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()

internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

internal fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).hex()

internal fun parseDate(value: String?, field: String): LocalDate =
    runCatching { LocalDate.parse(value) }.getOrNull() ?: throw ApiFailure(422, "INVALID_DATE", "Nieprawidłowa data w polu $field.")

internal fun LocalDate.isWorkingDay() = dayOfWeek != DayOfWeek.SATURDAY && dayOfWeek != DayOfWeek.SUNDAY

/** Great-circle distance in metres. */
internal fun distanceMeters(a: NavigationPointDto, lat: Double, lon: Double): Double {
    val rad = Math.PI / 180
    val h = sin((lat - a.latitude!!) * rad / 2).pow(2) + cos(a.latitude!! * rad) * cos(lat * rad) * sin((lon - a.longitude!!) * rad / 2).pow(2)
    return 2 * 6_371_000 * asin(sqrt(h))
}

/** Reads this seed object over the Kotlin defaults of [defaults]; Gson alone would leave absent fields null. */
internal fun <T : Any> JsonObject.over(defaults: T): T =
    gson.fromJson(gson.toJsonTree(defaults).asJsonObject.also { d -> entrySet().forEach { (k, v) -> d.add(k, v) } }, defaults.javaClass)

// The seed's own shape, read by Gson: what seed.json leaves out is null here.
internal class Seed(
    val driver: SeedDriver, val appUpdate: AppUpdateDto, val realtime: SeedRealtime, val maxFutureDays: Long,
    val arrivalRadiusMeters: Double, val offRouteMeters: Double, val settings: JsonObject, val notifyNewRoutes: Boolean,
    val dispatchSheetRequestedDays: List<Long>, val tachograph: TachographReminderDto, val places: Map<String, NavigationPointDto>,
    val trucks: Map<String, TruckDto>, val routes: List<SeedRoute>, val leave: SeedLeave,
)
internal class SeedDriver(val id: String, val displayName: String, val anonymousLabel: String?, val phoneNumber: String)
internal class SeedRealtime(val enabled: Boolean, val appKey: String, val appSecret: String, val pingSeconds: Long)
internal class SeedRoute(
    val id: String, val day: Long, val unloadingDay: Long?, val startsAt: String, val origin: String, val destination: String,
    val contractor: String, val contract: String?, val contractCode: String?, val truck: String?, val status: String,
    val loadingWeight: Double?, val loadingNotes: String?, val unloadingWeight: Double?, val notes: String?,
)

/** A route as the office planned it plus what the driver did with it; photos live in [StubState.photos]. */
internal class RouteRecord(var route: DriverRouteDto) {
    val actions = LinkedHashMap<String, RouteAction>()
    val points = LinkedHashMap<String, RoutePointDto>()

    /** Every day the route shows on: from loading to unloading. */
    fun dates(): List<String> {
        val start = LocalDate.parse(route.routeDate)
        val end = LocalDate.parse(route.unloadingDate ?: route.routeDate).takeUnless { it.isBefore(start) } ?: start
        return generateSequence(start) { it.plusDays(1).takeUnless { d -> d.isAfter(end) } }.map { it.toString() }.toList()
    }
}

/** A start or finish as the driver sent it, kept so that a repeated clientActionId changes nothing. */
data class RouteAction(
    val clientActionId: String, val type: String, val weight: Double?, val notes: String?, val occurredAt: String,
    val photoClientRequestIds: List<String>, val workflowVersion: String?, val completedStepIds: List<String>,
)

internal class StoredFile(val bytes: ByteArray, val mimeType: String?)

internal class StubState(val seed: Seed) {
    val today: LocalDate = LocalDate.now()
    val driver = DriverDto(seed.driver.id, seed.driver.displayName, seed.driver.anonymousLabel)
    var notifyNewRoutes = seed.notifyNewRoutes
    val tachographTasks = seed.tachograph.tasks.orEmpty().toMutableList()
    val routes = LinkedHashMap<String, RouteRecord>()
    val photos = LinkedHashMap<String, RoutePhotoDto>()
    val sheets = LinkedHashMap<String, DispatchSheetPhotoDto>()
    val files = HashMap<String, StoredFile>()
    private var nextId = 1
    val leave = StubLeave(this)

    init {
        seed.routes.forEach { r ->
            val route = newRoute(r.id, today.plusDays(r.day), r.unloadingDay?.let(today::plusDays), r.startsAt, r.origin, r.destination,
                r.contractor, r.contract, r.contractCode, r.truck, r.notes)
            routes[r.id] = RouteRecord(route.copy(status = r.status, driverStatus = r.status, loadingWeight = r.loadingWeight,
                loadingNotes = r.loadingNotes, unloadingWeight = r.unloadingWeight))
        }
    }

    fun newId(prefix: String) = "$prefix-${nextId++}"

    fun newRoute(
        id: String, date: LocalDate, unloading: LocalDate?, startsAt: String, originId: String, destinationId: String,
        contractor: String, contract: String?, contractCode: String?, truckId: String?, notes: String?,
    ): DriverRouteDto {
        val (origin, destination) = listOf(originId, destinationId).map { seed.places[it] ?: error("Nieznane miejsce: $it") }
        // Road distance is taken as the straight line plus a fifth, which is close enough for a plan.
        val km = distanceMeters(origin, destination.latitude!!, destination.longitude!!) * 1.2 / 1000
        return DriverRouteDto(
            id = id, routeDate = date.toString(), unloadingDate = (unloading ?: date).toString(),
            startsAt = date.atTime(LocalTime.parse(startsAt)).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString(),
            originName = origin.label.orEmpty(), destinationName = destination.label.orEmpty(), contractorName = contractor,
            contractName = contract, contractCode = contractCode, relationLabel = "${origin.label} → ${destination.label}",
            status = "ZAPLANOWANA", driverStatus = "ZAPLANOWANA", distanceKm = (km * 10).roundToInt() / 10.0, notes = notes,
            truck = truckId?.let { seed.trucks[it] }, originNavigation = origin, destinationNavigation = destination,
        )
    }

    fun record(routeId: String): RouteRecord = routes[routeId] ?: throw ApiFailure(404, "ROUTE_NOT_FOUND", "Nie znaleziono kursu.")

    fun routesOn(date: String): List<RouteRecord> =
        routes.values.filter { date in it.dates() }.sortedBy { OffsetDateTime.parse(it.route.startsAt) }

    /** The route as the app reads it: photos, order within each day and what may still be deleted filled in. */
    fun routeDto(record: RouteRecord): DriverRouteDto {
        val open = record.route.status != "ZAKOŃCZONA"
        val list = photos.values.filter { it.routeId == record.route.id }
            .map { it.copy(canDelete = open && OffsetDateTime.now().isBefore(OffsetDateTime.parse(it.deleteUntil))) }
        val orderings = record.dates().associateWith { routesOn(it).indexOf(record) + 1 }
        val (loading, unloading) = listOf("loading", "unloading").map { stage -> list.filter { it.stage == stage } }
        return record.route.copy(
            ordering = orderings[record.route.routeDate], dayOrderings = orderings, photos = list,
            photosByStage = RoutePhotosByStageDto(loading, unloading, list - loading.toSet() - unloading.toSet()),
        )
    }

    /** The seed's settings plus what depends on the day and on the leave types offered. */
    fun settings(selected: LocalDate = today): DriverAppSettingsDto = gson.fromJson(seed.settings.deepCopy().apply {
        addProperty("minDate", today.minusDays(get("maxPastDays").asLong).toString())
        addProperty("maxDate", today.plusDays(seed.maxFutureDays).toString())
        addProperty("today", today.toString())
        addProperty("selectedDate", selected.toString())
        add("leaveRequests", gson.toJsonTree(LeaveRequestsConfigDto(seed.leave.enabled, leave.types().map { it.value }, seed.leave.usagePoolCodes)))
    }, DriverAppSettingsDto::class.java)

    fun tachograph(): TachographReminderDto {
        val enabled = settings().tachographRemindersEnabled == true
        return seed.tachograph.copy(enabled = enabled, visible = enabled && tachographTasks.isNotEmpty(), tasks = tachographTasks.toList())
    }

    /** A sheet is due on Fridays, on the month's last working day, or on days the office asked for one. */
    fun dispatchReminder(date: LocalDate): DispatchSheetReminderDto {
        val s = settings()
        val lastWorkingDay = generateSequence(date.with(TemporalAdjusters.lastDayOfMonth())) { it.minusDays(1) }.first { it.isWorkingDay() }
        val reason = when {
            s.dispatchSheetRemindersEnabled != true -> null
            seed.dispatchSheetRequestedDays.any { today.plusDays(it) == date } -> "requested_by_office"
            s.dispatchSheetOnLastWorkingDay == true && date == lastWorkingDay -> "last_working_day"
            s.dispatchSheetOnFridays == true && date.dayOfWeek == DayOfWeek.FRIDAY -> "friday"
            else -> null
        }
        val photo = sheets.values.lastOrNull { it.workDate == date.toString() }
        val until = date.plusDays(1)
        return DispatchSheetReminderDto(
            enabled = s.dispatchSheetRemindersEnabled == true, dueToday = reason != null && date == today, workDate = date.toString(),
            reason = reason, availableUntil = until.atTime(23, 59).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString(),
            status = if (photo != null) "uploaded" else if (reason != null) "required" else "not_required",
            photo = photo, canUpload = reason != null && !today.isBefore(date) && !today.isAfter(until),
        )
    }

    // Sync scopes: the checksum is the SHA-256 of the scope's JSON, and the version moves whenever it changes.

    private data class ScopeKey(val scope: String, val date: String? = null, val routeId: String? = null)
    private class Tracked(val checksum: String, val version: Long, val computedAt: String)
    private val tracked = LinkedHashMap<ScopeKey, Tracked>()

    fun scope(scope: String, date: String? = null, routeId: String? = null) = scope(ScopeKey(scope, date, routeId))

    private fun scope(key: ScopeKey): SyncScopeDto {
        val checksum = sha256(gson.toJson(content(key)).toByteArray())
        val old = tracked[key]
        val current = if (old?.checksum == checksum) old else Tracked(checksum, (old?.version ?: 0) + 1, now()).also { tracked[key] = it }
        return SyncScopeDto(key.scope, key.date, key.routeId, current.version, current.checksum, current.computedAt)
    }

    private fun content(key: ScopeKey): Any? = when (key.scope) {
        "session" -> driver
        "settings" -> listOf(settings(), tachograph(), notifyNewRoutes)
        "dispatch_sheet" -> dispatchReminder(LocalDate.parse(key.date))
        "routes" -> routesOn(key.date!!).map(::routeDto)
        "route_detail" -> routes[key.routeId]?.let(::routeDto)
        "leave_requests" -> leave.requestDtos()
        else -> leave.calendar(null, null)
    }

    /** The scopes the app knows for a date (and a route), each with its current version, by scope name. */
    fun scopesFor(date: LocalDate, routeId: String?): List<SyncScopeDto> = listOfNotNull(
        scope("dispatch_sheet", "$date"), scope("leave_calendar"), scope("leave_requests"),
        routeId?.let { scope("route_detail", routeId = it) }, scope("routes", "$date"), scope("session"), scope("settings"),
    )

    /** Recomputes every scope that exists or ever existed; returns those whose version moved, new ones included. */
    fun changedScopes(): List<SyncScopeDto> {
        val keys = linkedSetOf(ScopeKey("session"), ScopeKey("settings"), ScopeKey("dispatch_sheet", "$today"),
            ScopeKey("leave_requests"), ScopeKey("leave_calendar"))
        routes.values.forEach { r -> keys += r.dates().map { ScopeKey("routes", it) } + ScopeKey("route_detail", routeId = r.route.id) }
        keys += tracked.keys
        return keys.mapNotNull { key -> tracked[key]?.version.let { before -> scope(key).takeIf { it.version != before } } }
    }

    companion object {
        /** Reads the seed and takes the first version of every scope. */
        fun load(file: File): StubState = StubState(gson.fromJson(file.readText(), Seed::class.java)).apply { changedScopes() }
    }
}
