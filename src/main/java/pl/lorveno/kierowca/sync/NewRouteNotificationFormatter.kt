/*
 * Builds Polish notification text for a route: a title with a relative date label, a one-line
 * summary and a three-line detail body. Only humanDate and its weekday helper depend on the date;
 * the text builders read fields from DriverRouteDto.
 */
package pl.lorveno.kierowca.sync

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import pl.lorveno.kierowca.data.model.DriverRouteDto

object NewRouteNotificationFormatter {
    private val polishLocale = Locale("pl", "PL")
    private val monthFormatter = DateTimeFormatter.ofPattern("d MMMM", polishLocale)

    /**
     * A null or unparseable route date gives the bare "Nowy kurs" title.
     */
    fun title(routeDate: String?, today: LocalDate = LocalDate.now()): String {
        val dateLabel = humanDate(routeDate, today)
        return if (dateLabel == null) "Nowy kurs" else "Nowy kurs: $dateLabel"
    }

    /**
     * Blank origin or destination names are skipped, and relationLabel is used only when both are
     * blank.
     */
    fun collapsedText(route: DriverRouteDto): String {
        val places = listOf(route.originName, route.destinationName)
            .filter { it.isNotBlank() }
            .joinToString(" → ")
        val content = if (places.isNotBlank()) places else route.relationLabel
        val contract = route.contractName?.takeIf { it.isNotBlank() } ?: route.contractCode
        return if (contract.isNullOrBlank()) content else "$content · $contract"
    }

    fun expandedText(route: DriverRouteDto): String {
        val contract = route.contractName?.takeIf { it.isNotBlank() } ?: route.contractCode ?: "Brak nazwy kontraktu"
        return listOf(
            "Skąd: ${route.originName.ifBlank { "Nie podano" }}",
            "Dokąd: ${route.destinationName.ifBlank { "Nie podano" }}",
            "Kontrakt: $contract",
        ).joinToString("\n")
    }

    private fun humanDate(routeDate: String?, today: LocalDate): String? {
        // LocalDate.parse expects ISO yyyy-MM-dd, and a parse failure returns null instead of
        // throwing.
        val parsed = routeDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return null
        return when {
            parsed == today -> "dzisiaj"
            parsed == today.plusDays(1) -> "jutro"
            // Dates 2 to 7 days ahead get a weekday, so if today is Monday, 7 days ahead gives "w
            // poniedziałek" and 8 days ahead falls to "d MMMM". Past dates also use "d MMMM".
            parsed.isAfter(today.plusDays(1)) && !parsed.isAfter(today.plusDays(7)) ->
                "w ${weekdayAccusative(parsed.dayOfWeek)}"
            else -> parsed.format(monthFormatter).lowercase(polishLocale)
        }
    }

    /**
     * Accusative forms fit after the preposition "w".
     */
    private fun weekdayAccusative(dayOfWeek: DayOfWeek): String = when (dayOfWeek) {
        DayOfWeek.MONDAY -> "poniedziałek"
        DayOfWeek.TUESDAY -> "wtorek"
        DayOfWeek.WEDNESDAY -> "środę"
        DayOfWeek.THURSDAY -> "czwartek"
        DayOfWeek.FRIDAY -> "piątek"
        DayOfWeek.SATURDAY -> "sobotę"
        DayOfWeek.SUNDAY -> "niedzielę"
    }
}
