// Stand-in for the company's backend, not the real server: leave requests, their balances (pools)
// and documents, computed from the seeded types and pools and from the requests the driver files.
package pl.lorveno.kierowca.stub

import com.google.gson.JsonObject
import java.time.LocalDate
import pl.lorveno.kierowca.data.model.CancelLeaveRequestBody
import pl.lorveno.kierowca.data.model.CreateLeaveRequestBody
import pl.lorveno.kierowca.data.model.DriverLeaveAllocationDto
import pl.lorveno.kierowca.data.model.DriverLeaveCalendarDriverDto
import pl.lorveno.kierowca.data.model.DriverLeaveCalendarEntryDto
import pl.lorveno.kierowca.data.model.DriverLeaveDocumentDto
import pl.lorveno.kierowca.data.model.DriverLeaveForecastDayDto
import pl.lorveno.kierowca.data.model.DriverLeaveForecastDto
import pl.lorveno.kierowca.data.model.DriverLeavePoolDto
import pl.lorveno.kierowca.data.model.DriverLeaveReminderDto
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto
import pl.lorveno.kierowca.data.model.DriverLeaveRequestEventDto
import pl.lorveno.kierowca.data.model.DriverLeaveRuleRequirementsDto
import pl.lorveno.kierowca.data.model.DriverLeaveRuleSnapshotDto
import pl.lorveno.kierowca.data.model.DriverLeaveSummaryDto
import pl.lorveno.kierowca.data.model.LeaveForecastBody
import pl.lorveno.kierowca.data.model.LeaveRequestTypeDto

internal class SeedLeave(
    val enabled: Boolean, val dailyNormMinutes: Int, val usagePoolCodes: List<String>, val types: List<JsonObject>,
    val pools: List<SeedPool>, val requests: List<SeedLeaveRequest>, val colleagues: List<SeedColleagueLeave>,
)
/** What the type's rule adds to LeaveRequestTypeDto; `unit` is working_days or calendar_days. */
internal class SeedLeaveRule(val poolCode: String?, val unit: String, val payrollMode: String?)
internal class SeedPool(val id: Int, val poolCode: String, val yearOffset: Int, val unit: String, val granted: Int)
internal class SeedLeaveRequest(val type: String, val fromDay: Long, val toDay: Long, val status: String, val note: String?)
/** Another driver's leave, as the office keeps it; it shows only in the calendar. */
internal class SeedColleagueLeave(val driver: DriverLeaveCalendarDriverDto, val type: String, val fromDay: Long, val toDay: Long, val status: String)

/** One request type, read three ways from the same seed object. */
private class LeaveType(json: JsonObject) {
    val dto = json.over(LeaveRequestTypeDto(""))
    val requirements = json.over(DriverLeaveRuleRequirementsDto())
    val rule: SeedLeaveRule = gson.fromJson(json, SeedLeaveRule::class.java)
}

/** One day of an absence and what it takes from which pool (minutes or days, as the pool is kept). */
private class LeaveDay(val date: LocalDate, val quantity: Int, val source: String, val pool: SeedPool?)

private class LeaveRecord(
    val id: String, val type: LeaveType, val from: LocalDate, val to: LocalDate, val mode: String, val days: List<LeaveDay>,
    val details: Map<String, String>, val note: String?, val submittedAt: String,
) {
    var status = "pending"
    var version = 1L
    var updatedAt = submittedAt
    var decidedAt: String? = null
    var decisionComment: String? = null
    val events = mutableListOf(DriverLeaveRequestEventDto("$id-1", "submitted", null, "pending", note, submittedAt))
    val documents = mutableListOf<DriverLeaveDocumentDto>()
}

internal class StubLeave(private val state: StubState) {
    private val seed = state.seed.leave
    private val today = state.today
    private val types = seed.types.map(::LeaveType)
    private val requests = LinkedHashMap<String, LeaveRecord>()
    private val byIdempotencyKey = HashMap<String, String>()
    private var nextNumber = 501
    private var nextDocumentId = 1

    init {
        seed.requests.forEach { r ->
            val (type, from, to) = Triple(type(r.type), today.plusDays(r.fromDay), today.plusDays(r.toDay))
            val record = file(type, from, to, "days", plan(type, from, to, "days", null), emptyMap(), r.note)
            if (r.status != "pending") change(record, r.status, r.status, null)
        }
    }

    fun types(): List<LeaveRequestTypeDto> = types.map { it.dto }

    fun summary(): DriverLeaveSummaryDto {
        val pools = seed.pools.map(::poolDto)
        val overdue = pools.filter { it.overdue }
        return DriverLeaveSummaryDto(
            pools = pools, dailyNormMinutes = seed.dailyNormMinutes, balanceConfigured = pools.isNotEmpty(),
            overdueQuantity = overdue.sumOf { it.availableQuantity }, visibleUsagePoolCodes = seed.usagePoolCodes, availableTypes = types(),
            reminders = overdue.map { DriverLeaveReminderDto("OVERDUE_LEAVE", "Masz zaległy urlop z ${it.year} r. do wykorzystania.", it.id) },
        )
    }

    fun forecast(body: LeaveForecastBody): DriverLeaveForecastDto {
        val type = type(body.type)
        val days = plan(type, parseDate(body.dateFrom, "dateFrom"), parseDate(body.dateTo, "dateTo"), body.requestMode, body.requestedQuantity)
        return forecast(type, body.requestMode, days)
    }

    /** The same idempotencyKey gives back the request it created the first time. */
    fun create(body: CreateLeaveRequestBody): DriverLeaveRequestDto {
        body.idempotencyKey?.let(byIdempotencyKey::get)?.let { return dto(requests.getValue(it)) }
        val type = type(body.type)
        val from = parseDate(body.dateFrom, "dateFrom")
        val to = parseDate(body.dateTo, "dateTo")
        // settlementMode has a default on the form, so the app does not insist on it either.
        type.dto.requiredFields.filter { it != "settlementMode" && body.details[it].isNullOrBlank() }.takeIf { it.isNotEmpty() }?.let {
            throw ApiFailure(422, "LEAVE_MISSING_FIELDS", "Uzupełnij wymagane pola wniosku: ${it.joinToString()}.")
        }
        if (requests.values.any { it.status in ACTIVE && !it.from.isAfter(to) && !it.to.isBefore(from) }) {
            throw ApiFailure(422, "LEAVE_OVERLAP", "W tym terminie masz już złożony wniosek.")
        }
        val days = plan(type, from, to, body.requestMode, body.requestedQuantity)
        if (!forecast(type, body.requestMode, days).sufficientBalance) {
            throw ApiFailure(422, "LEAVE_INSUFFICIENT_BALANCE", "Brak wystarczającej puli na ten wniosek.")
        }
        val record = file(type, from, to, body.requestMode, days, body.details, body.note?.trim()?.ifEmpty { null })
        body.idempotencyKey?.let { byIdempotencyKey[it] = record.id }
        return dto(record)
    }

    /** Pending requests are withdrawn at once; approved ones that have not started need HR to agree. */
    fun cancel(id: String, body: CancelLeaveRequestBody): DriverLeaveRequestDto {
        val record = record(id)
        if (body.expectedVersion != null && body.expectedVersion != record.version) {
            throw ApiFailure(409, "leave_request_stale", "Wniosek został w międzyczasie zmieniony. Odśwież go i spróbuj ponownie.")
        }
        when {
            record.status == "pending" -> change(record, "cancelled", "cancelled_by_driver", body.comment)
            record.status == "approved" && record.from.isAfter(today) -> change(record, "cancel_requested", "cancellation_requested", body.comment)
            else -> throw ApiFailure(409, "LEAVE_CANNOT_CANCEL", "Tego wniosku nie można już anulować.")
        }
        return dto(record)
    }

    /** The office's decision on a pending request, or on the driver's wish to cancel an approved one. */
    fun decide(id: String, approved: Boolean, comment: String?) {
        val record = record(id)
        when (record.status) {
            "pending" -> change(record, if (approved) "approved" else "rejected", if (approved) "approved" else "rejected", comment)
            "cancel_requested" -> change(record, if (approved) "cancelled" else "approved",
                if (approved) "cancellation_approved" else "cancellation_rejected", comment)
            else -> error("Wniosek $id ma status ${record.status}: nie czeka na decyzję.")
        }
        record.decidedAt = record.updatedAt
        record.decisionComment = comment
    }

    fun request(id: String) = dto(record(id))

    fun requestDtos(): List<DriverLeaveRequestDto> = requests.values.reversed().map(::dto)

    fun documents(id: String): List<DriverLeaveDocumentDto> = record(id).documents.toList()

    fun addDocument(id: String, documentType: String?, part: Call.FormPart?): DriverLeaveDocumentDto {
        val record = record(id)
        if (documentType == null) throw ApiFailure(422, "DOCUMENT_TYPE_REQUIRED", "Wybierz rodzaj dokumentu.")
        if (part == null || part.bytes.isEmpty()) throw ApiFailure(422, "DOCUMENT_MISSING", "Brak pliku dokumentu.")
        if (part.bytes.size > 20 * 1024 * 1024) throw ApiFailure(422, "DOCUMENT_TOO_LARGE", "Dokument jest za duży. Maksymalny rozmiar pliku to 20 MB.")
        val document = DriverLeaveDocumentDto(nextDocumentId++, documentType, part.filename ?: "dokument", part.contentType, part.bytes.size.toLong(), now())
        state.files["DOC-${document.id}"] = StoredFile(part.bytes, part.contentType)
        record.documents += document
        return document
    }

    /**
     * Requests still standing (pending, approved, waiting for cancellation) that touch the range:
     * the driver's own and the colleagues' from the seed.
     */
    fun calendar(from: LocalDate?, to: LocalDate?): List<DriverLeaveCalendarEntryDto> {
        val driver = DriverLeaveCalendarDriverDto(state.driver.id, state.driver.displayName, state.seed.driver.phoneNumber)
        val own = requests.values.map { DriverLeaveCalendarEntryDto(it.id, "${it.from}", "${it.to}", it.type.dto.value, null, it.status, driver) }
        val colleagues = seed.colleagues.mapIndexed { i, c ->
            DriverLeaveCalendarEntryDto("K-${i + 1}", "${today.plusDays(c.fromDay)}", "${today.plusDays(c.toDay)}", c.type, null, c.status, c.driver)
        }
        return (own + colleagues)
            .filter { it.status in ACTIVE && (to == null || !LocalDate.parse(it.dateFrom).isAfter(to)) && (from == null || !LocalDate.parse(it.dateTo).isBefore(from)) }
            .sortedBy { LocalDate.parse(it.dateFrom) }
    }

    private fun type(value: String) = types.firstOrNull { it.dto.value == value } ?: throw ApiFailure(422, "LEAVE_UNKNOWN_TYPE", "Nieznany rodzaj nieobecności.")

    private fun record(id: String) = requests[id] ?: throw ApiFailure(404, "LEAVE_REQUEST_NOT_FOUND", "Nie znaleziono wniosku.")

    private fun pool(type: LeaveType, day: LocalDate) = seed.pools.firstOrNull { it.poolCode == type.rule.poolCode && today.year + it.yearOffset == day.year }

    /**
     * The days an absence takes. Whole days count working days (Monday to Friday; holidays are not
     * modelled) or calendar days, as the rule says, each as a full norm in minutes or as one day,
     * as the pool is kept; hours mode takes the minutes asked for on one day.
     */
    private fun plan(type: LeaveType, from: LocalDate, to: LocalDate, mode: String, minutes: Int?): List<LeaveDay> {
        if (to.isBefore(from)) throw ApiFailure(422, "LEAVE_INVALID_PERIOD", "Data końcowa jest wcześniejsza niż początkowa.")
        if (mode !in type.dto.requestModes) throw ApiFailure(422, "LEAVE_MODE_NOT_ALLOWED", "Ten rodzaj nieobecności nie pozwala na taki tryb.")
        val norm = seed.dailyNormMinutes
        if (mode == "hours") {
            if (from != to) throw ApiFailure(422, "LEAVE_INVALID_PERIOD", "Wniosek godzinowy dotyczy jednego dnia.")
            if (minutes == null || minutes !in 1..norm) throw ApiFailure(422, "LEAVE_INVALID_QUANTITY", "Podaj liczbę godzin nieobecności, najwyżej ${norm / 60}.")
            return listOf(LeaveDay(from, minutes, "hours", pool(type, from)))
        }
        val calendarDays = type.rule.unit == "calendar_days"
        val days = generateSequence(from) { it.plusDays(1).takeUnless { d -> d.isAfter(to) } }
            .filter { calendarDays || it.isWorkingDay() }
            .map { day -> pool(type, day).let { LeaveDay(day, if (it?.unit == "minutes") norm else 1, if (calendarDays) "calendar_day" else "working_day", it) } }
            .toList()
        if (days.isEmpty()) throw ApiFailure(422, "LEAVE_NO_WORKING_DAYS", "W wybranym terminie nie ma dni pracujących.")
        return days
    }

    private fun unit(mode: String, days: List<LeaveDay>) = if (mode == "hours" || days.first().pool?.unit == "minutes") "minutes" else "days"

    private fun forecast(type: LeaveType, mode: String, days: List<LeaveDay>): DriverLeaveForecastDto {
        val pools = days.mapNotNull { it.pool }.distinct().map(::poolDto)
        return DriverLeaveForecastDto(
            ruleCode = type.dto.value, payrollMode = type.rule.payrollMode, financialTreatmentLabel = type.dto.financialTreatmentLabel,
            affectsAnnualLeaveBalance = type.requirements.affectsAnnualLeaveBalance, annualEntitlementImpact = type.dto.annualEntitlementImpact,
            requiresHrVerification = type.dto.requiresHrVerification, quantityUnit = unit(mode, days),
            days = days.map { DriverLeaveForecastDayDto("${it.date}", it.quantity, it.source) },
            workingDaysCount = days.count { it.date.isWorkingDay() }, requestedQuantity = days.sumOf { it.quantity },
            availableQuantity = pools.sumOf { it.availableQuantity }, balanceConfigured = pools.isNotEmpty(),
            sufficientBalance = pools.all { p -> p.availableQuantity >= days.filter { it.pool?.id == p.id }.sumOf { it.quantity } },
            pools = pools,
        )
    }

    private fun file(
        type: LeaveType, from: LocalDate, to: LocalDate, mode: String, days: List<LeaveDay>, details: Map<String, String>, note: String?,
    ): LeaveRecord = LeaveRecord((nextNumber++).toString(), type, from, to, mode, days, details, note, now())
        .also { requests[it.id] = it }

    private fun change(record: LeaveRecord, status: String, action: String, comment: String?) {
        record.updatedAt = now()
        record.events += DriverLeaveRequestEventDto("${record.id}-${record.events.size + 1}", action, record.status, status, comment, record.updatedAt)
        record.status = status
        record.version++
    }

    /** Future days stay reserved until they pass; withdrawn requests give everything back. */
    private fun allocationStatus(record: LeaveRecord, day: LocalDate) = when (record.status) {
        "pending" -> "reserved"
        "approved", "cancel_requested" -> if (day.isAfter(today)) "reserved" else "used"
        else -> "released"
    }

    private fun poolDto(pool: SeedPool): DriverLeavePoolDto {
        val taken = requests.values.flatMap { r -> r.days.filter { it.pool === pool }.map { allocationStatus(r, it.date) to it.quantity } }
        val (reserved, used) = listOf("reserved", "used").map { s -> taken.filter { it.first == s }.sumOf { it.second } }
        val year = today.year + pool.yearOffset
        val available = pool.granted - reserved - used
        return DriverLeavePoolDto(
            pool.id, pool.poolCode, year, pool.unit, calculatedQuantity = pool.granted, confirmedQuantity = pool.granted,
            availableQuantity = available, reservedQuantity = reserved, usedQuantity = used, grantedQuantity = pool.granted,
            overdue = year < today.year && available > 0, status = "active",
        )
    }

    private fun dto(r: LeaveRecord): DriverLeaveRequestDto {
        val t = r.type
        return DriverLeaveRequestDto(
            id = r.id, driver = state.driver, dateFrom = "${r.from}", dateTo = "${r.to}", type = t.dto.value, ruleCode = t.dto.value,
            requestMode = r.mode, requestedQuantity = r.days.sumOf { it.quantity }, quantityUnit = unit(r.mode, r.days),
            rule = DriverLeaveRuleSnapshotDto(t.dto.value, null, t.rule.unit, t.dto.decisionMode, t.rule.payrollMode, t.rule.poolCode, t.requirements),
            details = r.details, note = r.note, status = r.status, version = r.version, updatedAt = r.updatedAt,
            canCancel = r.status == "pending" || (r.status == "approved" && r.from.isAfter(today)),
            submittedAt = r.submittedAt, decidedAt = r.decidedAt, decisionComment = r.decisionComment, events = r.events.toList(),
            allocations = r.days.filter { it.pool != null }.mapIndexed { i, d ->
                DriverLeaveAllocationDto(r.id.toInt() * 100 + i, "${d.date}", d.quantity, allocationStatus(r, d.date), d.pool!!.id, d.date.year)
            },
            balanceConfigurationRequired = t.rule.poolCode != null && r.days.any { it.pool == null },
            missingDocumentTypes = t.dto.requiredDocuments - r.documents.map { it.documentType }.toSet(),
            payrollMode = t.rule.payrollMode, financialTreatmentLabel = t.dto.financialTreatmentLabel,
            affectsAnnualLeaveBalance = t.requirements.affectsAnnualLeaveBalance, annualEntitlementImpact = t.dto.annualEntitlementImpact,
        )
    }

    private companion object {
        val ACTIVE = setOf("pending", "approved", "cancel_requested")
    }
}
