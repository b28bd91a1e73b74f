/*
 * Turns leave data from the server (status, type, pool and field codes, quantities, date strings,
 * phone numbers) into Polish display text and yes/no UI decisions. Every function is stateless and
 * sits in one object. Several label functions fall back to one another: requestType and poolLabel
 * end in typeLabel. formatQuantity builds its text from formatHours and dayCountLabel. Date
 * strings go through a private parser that yields null for missing or malformed input, so the
 * filtering and cancellation checks quietly skip such values.
 */
package pl.lorveno.kierowca.ui

import java.time.LocalDate

import pl.lorveno.kierowca.data.model.DriverLeaveCalendarEntryDto
import pl.lorveno.kierowca.data.model.DriverLeavePoolDto
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto
import pl.lorveno.kierowca.data.model.DriverLeaveSummaryDto
import pl.lorveno.kierowca.data.model.LeaveRequestTypeDto

object DriverLeaveRequestUiRules {
    /**
     * Hidden when the config is null, disabled, or offers no request types; all three conditions
     * must pass.
     */
    fun isFeatureVisible(config: LeaveRequestsConfig?): Boolean =
        config != null && config.enabled && config.types.isNotEmpty()

    /**
     * Unknown codes get a generic "unknown status" text rather than the raw code, unlike
     * typeLabel.
     */
    fun statusLabel(status: String): String = when (status) {
        "pending" -> "Czeka na decyzję"
        "approved" -> "Zaakceptowany"
        "revoked" -> "Akceptacja cofnięta"
        "rejected" -> "Odrzucony"
        "cancel_requested" -> "Czeka na anulowanie"
        "cancelled" -> "Anulowany"
        else -> "Nieznany status"
    }

    fun eventActionLabel(action: String): String = when (action) {
        "submitted" -> "Wniosek złożony"
        "cancellation_requested" -> "Kierowca poprosił o anulowanie"
        "cancelled_by_driver" -> "Wniosek anulowany przez kierowcę"
        "approved" -> "Wniosek zatwierdzony"
        "rejected" -> "Wniosek odrzucony"
        "revoked" -> "Decyzja cofnięta"
        "cancellation_approved" -> "Anulowanie zatwierdzone"
        "cancellation_rejected" -> "Anulowanie odrzucone"
        "annual_leave_interrupted" -> "Przywrócono urlop wypoczynkowy"
        "interrupted" -> "Nieobecność została przerwana"
        "period_amended" -> "Zmieniono termin wniosku"
        else -> "Aktualizacja wniosku"
    }

    /**
     * Some rows map two codes, one Polish and one English (e.g. "URLOP" and "ANNUAL"), to the same
     * label. An unrecognised code is returned unchanged, so a new server type still shows readable
     * text.
     */
    fun typeLabel(type: String): String = when (type) {
        "URLOP", "ANNUAL" -> "Urlop wypoczynkowy"
        "MATERNITY" -> "Urlop macierzyński"
        "MATERNITY_SUPPLEMENTARY" -> "Uzupełniający urlop macierzyński"
        "PATERNITY" -> "Urlop ojcowski"
        "PARENTAL" -> "Urlop rodzicielski"
        "CHILDCARE_UNPAID" -> "Urlop wychowawczy"
        "MATERNITY_EQUIVALENT" -> "Urlop na warunkach macierzyńskiego"
        "UNPAID" -> "Urlop bezpłatny"
        "CHOROBOWE", "SICKNESS" -> "Niezdolność do pracy"
        "BLOOD_DONATION" -> "Zwolnienie krwiodawcy"
        "CARE_LEAVE" -> "Urlop opiekuńczy"
        "CHILD_CARE_14" -> "Opieka nad dzieckiem do 14 lat"
        "CARE_SICKNESS" -> "Opieka nad chorym dzieckiem lub członkiem rodziny"
        "FORCE_MAJEURE" -> "Siła wyższa"
        "PREGNANCY_EXAMS" -> "Badania w ciąży"
        "OCCUPATIONAL_EXAMS" -> "Badania pracownicze"
        "ORGAN_DONOR_EXAMS" -> "Badania dawcy"
        "OCCASIONAL" -> "Zwolnienie okolicznościowe"
        "REHABILITATION" -> "Turnus rehabilitacyjny"
        "RESCUE_DUTIES" -> "Obowiązki ratownicze"
        "MILITARY_DUTIES" -> "Obowiązki wojskowe"
        "TRAINING", "SZKOLENIE" -> "Urlop szkoleniowy"
        "ANNUAL_DISABILITY" -> "Dodatkowy urlop"
        "ANNUAL_ON_DEMAND" -> "Urlop na żądanie"
        "AUTHORITY_SUMMONS" -> "Wezwanie urzędowe"
        "WOLNE" -> "Dzień wolny"
        "OTHER_OPERATIONAL", "INNE" -> "Inna nieobecność"
        else -> type
    }

    /**
     * Picks the first non-blank source in order: the request's own typeLabel, then the rule's
     * label, then the local mapping of ruleCode, or of type when ruleCode is null. Blank strings
     * are skipped the same way null is.
     */
    fun requestType(request: DriverLeaveRequestDto): String =
        request.typeLabel?.takeIf { it.isNotBlank() }
            ?: request.rule?.label?.takeIf { it.isNotBlank() }
            ?: typeLabel(request.ruleCode ?: request.type)

    /**
     * Sums only active ANNUAL pools measured in minutes. Carryover is the available minutes of
     * pools whose year is earlier than the device's current year. Example: in 2024, pools for 2023
     * (480 available) and 2024 (960 available) give availableMinutes 1440 and carryoverMinutes
     * 480. A null summary gives an empty list, so every total is zero.
     */
    fun annualTotals(summary: DriverLeaveSummaryDto?): AnnualLeaveTotals {
        val annual = summary?.pools.orEmpty()
            .filter { it.poolCode == "ANNUAL" && it.unit == "minutes" && it.status == "active" }
        return AnnualLeaveTotals(
            availableMinutes = annual.sumOf { it.availableQuantity },
            reservedMinutes = annual.sumOf { it.reservedQuantity },
            usedMinutes = annual.sumOf { it.usedQuantity },
            grantedMinutes = annual.sumOf { it.grantedQuantity },
            carryoverMinutes = annual.filter { it.year < LocalDate.now().year }
                .sumOf { it.availableQuantity }
        )
    }

    /**
     * Unlike annualTotals, keeps active ANNUAL pools of any unit; the newest year comes first.
     */
    fun annualPools(summary: DriverLeaveSummaryDto?): List<DriverLeavePoolDto> =
        summary?.pools.orEmpty()
            .filter { it.poolCode == "ANNUAL" && it.status == "active" }
            .sortedByDescending { it.year }

    /**
     * Defaults to visible when the summary or its code list is null; only an explicit list that
     * lacks the code hides usage.
     */
    fun isUsageVisible(summary: DriverLeaveSummaryDto?, poolCode: String): Boolean =
        summary?.visibleUsagePoolCodes?.contains(poolCode) ?: true

    /**
     * Sorted alphabetically by display label, then newest year first, because the year is negated
     * in the comparator.
     */
    fun otherEntitlementPools(summary: DriverLeaveSummaryDto?): List<DriverLeavePoolDto> =
        summary?.pools.orEmpty()
            .filter { it.poolCode != "ANNUAL" && it.status == "active" }
            .sortedWith(compareBy({ poolLabel(it.poolCode) }, { -it.year }))

    /**
     * Overrides only the codes whose pool wording differs from typeLabel (e.g. the longer
     * ANNUAL_DISABILITY text); all others defer to typeLabel.
     */
    fun poolLabel(poolCode: String): String = when (poolCode) {
        "ANNUAL" -> "Urlop wypoczynkowy"
        "ANNUAL_DISABILITY" -> "Dodatkowy urlop wypoczynkowy"
        "CARE_LEAVE" -> "Urlop opiekuńczy"
        "CHILD_CARE_14" -> "Opieka nad dzieckiem do 14 lat"
        "FORCE_MAJEURE" -> "Siła wyższa"
        else -> typeLabel(poolCode)
    }

    /**
     * A server-sent unit is used only if it is exactly "days" or "minutes". Otherwise the unit is
     * inferred by the first matching case.
     */
    fun requestQuantityUnit(request: DriverLeaveRequestDto): String =
        request.quantityUnit?.takeIf { it == "days" || it == "minutes" }
            ?: when {
                request.requestMode == "hours" -> "minutes"
                request.rule?.unit == "calendar_days" -> "days"
                // A day-mode request against a pool other than ANNUAL or ANNUAL_DISABILITY counts
                // in days. A day-mode annual request falls through to minutes, because annual
                // pools are kept in minutes.
                request.rule?.poolCode != null &&
                    request.requestMode == "days" &&
                    request.rule?.poolCode !in setOf("ANNUAL", "ANNUAL_DISABILITY") -> "days"
                else -> "minutes"
            }

    /**
     * Any status other than the three listed gets the generic "settled" label.
     */
    fun allocationStatusLabel(status: String): String = when (status) {
        "used" -> "Wykorzystano"
        "reserved" -> "Uwzględniono w przyszłej nieobecności"
        "released" -> "Przywrócono do wykorzystania"
        else -> "Rozliczono"
    }

    /**
     * A null category falls through to the final generic label.
     */
    fun categoryLabel(category: String?): String = when (category) {
        "annual" -> "Urlop wypoczynkowy"
        "statutory_short" -> "Krótkie uprawnienia ustawowe"
        "statutory_exemption" -> "Pozostałe zwolnienia ustawowe"
        "family" -> "Rodzina i opieka"
        "parental" -> "Rodzicielstwo"
        "health" -> "Zdrowie i rehabilitacja"
        "training" -> "Nauka i szkolenia"
        "unpaid" -> "Nieobecności bezpłatne"
        "operational" -> "Pozostałe nieobecności"
        else -> "Inne rodzaje nieobecności"
    }

    /**
     * Any unit other than "days" is treated as minutes. The first part splits the amount by the
     * daily norm; the part after "·" gives total clock hours. Example: 600 minutes with norm 480
     * gives 1 whole day, 120 minutes left, 10 hours, so the result is "1 dzień + 2 godz. · 10
     * godz.".
     */
    fun formatQuantity(quantity: Int, unit: String, dailyNormMinutes: Int = 480): String {
        if (unit == "days") return dayCountLabel(quantity)
        // Clamped to at least 1 so a zero or negative norm cannot cause a division by zero.
        val norm = dailyNormMinutes.coerceAtLeast(1)
        val wholeDays = quantity / norm
        val restMinutes = quantity % norm
        val wholeHours = quantity / 60
        val restHourMinutes = quantity % 60
        val calendar = when {
            // Reached only when the quantity is shorter than one minute per norm unit, which in
            // practice means 0.
            wholeDays == 0 && restMinutes == 0 -> "0 dni"
            restMinutes == 0 -> dayCountLabel(wholeDays)
            // Less than one norm day shows a text note here, while the exact hours still appear
            // after the separator.
            wholeDays == 0 -> "mniej niż 1 dzień"
            else -> "${dayCountLabel(wholeDays)} + ${formatHours(restMinutes)}"
        }
        return "$calendar · $wholeHours godz." + if (restHourMinutes > 0) " $restHourMinutes min" else ""
    }

    /**
     * Example: 90 gives "1 godz. 30 min", 45 gives "45 min", 120 gives "2 godz.", and 0 gives "0
     * min".
     */
    fun formatHours(minutes: Int): String {
        val hours = minutes / 60
        val rest = minutes % 60
        return when {
            hours == 0 -> "$rest min"
            rest == 0 -> "$hours godz."
            else -> "$hours godz. $rest min"
        }
    }

    /**
     * Only a count of exactly 1 gets the singular word. Every other count, including 0 and 2–4,
     * gets the same plural word, because both remaining branches produce it.
     */
    fun dayCountLabel(days: Int): String = "$days ${if (days == 1) "dzień" else if (days % 10 in 2..4 && days % 100 !in 12..14) "dni" else "dni"}"

    /**
     * Any mode other than "hours", including unknown values, shows the whole-days label.
     */
    fun modeLabel(mode: String): String = if (mode == "hours") "Kilka godzin" else "Całe dni"

    /**
     * Any other decision mode, or a null one, gets the default text saying the request goes to a
     * decision maker.
     */
    fun decisionExplanation(type: LeaveRequestTypeDto): String = when (type.decisionMode) {
        "mandatory_registration" -> "Po spełnieniu wymaganych warunków wniosek jest rejestrowany zgodnie z przepisami."
        "external_event" -> "Nieobecność wymaga potwierdzenia odpowiednim dokumentem."
        else -> "Wniosek zostanie przekazany do osoby, która podejmie decyzję."
    }

    /**
     * Returns null for a null or unknown impact, so the caller can leave the note out.
     */
    fun annualEntitlementImpact(impact: String?): String? = when (impact) {
        "proportional_on_return_if_started_before_year" ->
            "Po powrocie z urlopu rozpoczętego w poprzednim roku wymiar urlopu wypoczynkowego zostanie naliczony proporcjonalnie."
        "proportional_after_one_month" ->
            "Nie pomniejszy puli od razu, ale okres trwający co najmniej miesiąc może zmniejszyć roczny wymiar urlopu po powrocie do pracy."
        else -> null
    }

    /**
     * Unknown field keys share one generic "additional information" label.
     */
    fun fieldLabel(field: String): String = when (field) {
        "childrenBornCount" -> "Liczba dzieci urodzonych przy jednym porodzie"
        "maternityLeaveEndsAt" -> "Data zakończenia urlopu macierzyńskiego"
        "settlementMode" -> "Sposób wykorzystania w tym roku"
        "careEntitlementEventKey" -> "Opis okresu opieki"
        "entitlementEventKey" -> "Opis zdarzenia"
        "educationProgramKey" -> "Nazwa szkoły lub programu"
        "classification" -> "Czego dotyczy nieobecność"
        "careRecipientName" -> "Imię i nazwisko osoby wymagającej opieki"
        "careRecipientType" -> "Kogo dotyczy opieka?"
        "careReason" -> "Dlaczego potrzebna jest opieka"
        "careRecipientRelationship" -> "Kim jest dla Ciebie ta osoba"
        "childIdentityKey" -> "Imię dziecka"
        "childBirthDate" -> "Data urodzenia dziecka"
        "placementType" -> "Sposób przyjęcia dziecka na wychowanie"
        "urgentFamilyReason" -> "Jaka pilna sprawa rodzinna wymaga Twojej obecności?"
        "examType" -> "Rodzaj egzaminu lub nauki"
        "hospitalizationGroup" -> "Która sytuacja hospitalizacji dotyczy dziecka?"
        "eligibleHospitalDays" -> "Liczba dni hospitalizacji potwierdzona przez szpital"
        "parentalEntitlementVariant" -> "Wymiar urlopu rodzicielskiego"
        "childrenPlacedCount" -> "Liczba dzieci przyjętych na wychowanie"
        "occasionType" -> "Rodzaj zdarzenia rodzinnego"
        "childcareEntitlementVariant" -> "Rodzaj urlopu wychowawczego"
        "partNumber" -> "Która to część urlopu"
        "careRecipientAddress" -> "Adres osoby wymagającej opieki"
        else -> "Dodatkowa informacja"
    }

    /**
     * Returns null for fields that have no hint text.
     */
    fun fieldHint(field: String): String? = when (field) {
        "childIdentityKey" -> "Wystarczy imię i rok urodzenia"
        "childBirthDate" -> "Wpisz datę w formacie RRRR-MM-DD, np. 2020-05-12"
        "partNumber" -> "Np. 1"
        "urgentFamilyReason" -> "Krótko opisz chorobę lub wypadek oraz dlaczego Twoja natychmiastowa obecność jest konieczna."
        "careEntitlementEventKey" -> "Wpisz prosty opis pozwalający kadrom połączyć części tego samego uprawnienia."
        "entitlementEventKey" -> "Np. poród z 15.06.2026"
        "educationProgramKey" -> "Np. Technikum Transportowe w Poznaniu"
        "classification" -> "Krótko opisz powód, aby kadry mogły go prawidłowo zakwalifikować"
        "eligibleHospitalDays" -> "Wpisz liczbę z zaświadczenia, np. 12"
        else -> null
    }

    /**
     * Several document codes share the same label; an unknown code gets the generic "required
     * document" text.
     */
    fun documentLabel(type: String): String = when (type) {
        "medical_referral", "medical_referral_or_confirmation" -> "Skierowanie lub potwierdzenie badania"
        "blood_donation_certificate" -> "Zaświadczenie o oddaniu krwi"
        "organ_donor_confirmation" -> "Potwierdzenie badań lub zabiegu dawcy"
        "external_sickness_confirmation" -> "Potwierdzenie niezdolności do pracy"
        "hospitalization_certificate" -> "Zaświadczenie o hospitalizacji"
        "birth_document" -> "Dokument potwierdzający urodzenie lub przysposobienie"
        "adoption_or_care_document" -> "Dokument przysposobienia lub przyjęcia na wychowanie"
        "external_care_confirmation" -> "Potwierdzenie opieki lub e-ZLA"
        "event_document" -> "Dokument potwierdzający zdarzenie"
        "rehabilitation_referral" -> "Skierowanie na turnus rehabilitacyjny"
        "military_document" -> "Dokument wojskowy"
        "birth_or_adoption_document" -> "Dokument potwierdzający urodzenie lub przysposobienie"
        "parent_declaration" -> "Oświadczenie rodzica"
        "other_parent_declaration" -> "Oświadczenie drugiego rodzica"
        "parental_leave_declaration", "childcare_leave_declaration" -> "Oświadczenie dotyczące urlopu rodzicielskiego"
        "disability_certificate" -> "Orzeczenie o niepełnosprawności"
        "training_confirmation" -> "Potwierdzenie nauki lub egzaminu"
        "authority_summons" -> "Wezwanie urzędowe"
        else -> "Wymagany dokument"
    }

    /**
     * A pending request can always be cancelled. An approved one can be cancelled only if it
     * starts strictly after today: one starting today gives false, one starting tomorrow gives
     * true. An unparsable start date gives false. The today parameter defaults to the system date.
     */
    fun canCancel(status: String, dateFrom: String, today: LocalDate = LocalDate.now()): Boolean =
        status == "pending" || (
            status == "approved" &&
                dateFrom.toLocalDateOrNull()?.isAfter(today) == true
            )

    /**
     * Keeps entries whose range includes the date, with both ends counted. Entries with a missing
     * or malformed start or end date are dropped.
     */
    fun calendarEntriesForDate(
        entries: List<DriverLeaveCalendarEntryDto>,
        date: LocalDate
    ): List<DriverLeaveCalendarEntryDto> =
        entries.filter {
            val from = it.dateFrom.toLocalDateOrNull()
            val to = it.dateTo.toLocalDateOrNull()
            from != null && to != null && !date.isBefore(from) && !date.isAfter(to)
        }

    fun calendarEntriesForRange(
        entries: List<DriverLeaveCalendarEntryDto>,
        dateFrom: String,
        dateTo: String
    ): List<DriverLeaveCalendarEntryDto> {
        // A malformed bound on either side yields an empty list rather than an error.
        val from = dateFrom.toLocalDateOrNull() ?: return emptyList()
        val to = dateTo.toLocalDateOrNull() ?: return emptyList()
        // Reversed bounds are normalised, so the request range may be given in either order.
        val start = minOf(from, to)
        val end = maxOf(from, to)
        return entries.filter {
            val entryFrom = it.dateFrom.toLocalDateOrNull()
            val entryTo = it.dateTo.toLocalDateOrNull()
            // Overlap test with both ends counted: an entry is kept if it ends on or after the
            // range start and begins on or before the range end. An entry touching the range on a
            // single day still counts.
            entryFrom != null && entryTo != null &&
                !entryTo.isBefore(start) && !entryFrom.isAfter(end)
        }
    }

    /**
     * Builds a tel: URI from free-form input by keeping only its digits. A null, blank or
     * digit-free input returns null. Example: "123 456 789" has 9 digits, so it becomes
     * "tel:+48123456789".
     */
    fun phoneDialUri(phoneNumber: String?): String? {
        val raw = phoneNumber?.trim().orEmpty()
        if (raw.isBlank()) return null
        val digits = raw.filter { it.isDigit() }
        if (digits.isBlank()) return null
        val normalized = when {
            // The "00" check runs before the "+" check, so "+0048…" also has its "00" dropped and
            // becomes "+48…".
            digits.startsWith("00") -> "+${digits.drop(2)}"
            raw.startsWith("+") -> "+$digits"
            // A bare 9-digit number is given the +48 country code; any other length is only given
            // a leading "+".
            digits.length == 9 -> "+48$digits"
            else -> "+$digits"
        }
        return "tel:$normalized"
    }

    // ISO date (yyyy-MM-dd) or null when missing or unparsable
    private inline fun String?.toLocalDateOrNull(): LocalDate? =
        this?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
}
