/*
 * Pins pure domain rules: phone number normalisation and masking, OTP extraction from SMS text,
 * the startup stage texts and offline-button timing, and how a route becomes a display card.
 * Nothing Android-specific or networked is used, so these run as plain JUnit tests.
 */
package pl.lorveno.kierowca.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.lorveno.kierowca.data.model.DriverRouteDto

class DomainRulesTest {
    @Test
    fun phoneNumbersAreNormalisedToPolishInternationalDigits() {
        // A nine-digit local number, a 0048 prefix and a +48 prefix all give 48 followed by the
        // nine digits; a foreign country code such as 49 is kept as given.
        assertEquals("48600123456", PhoneNumberFormatter.normalize("600-123-456"))
        assertEquals("48600123456", PhoneNumberFormatter.normalize("0048 600 123 456"))
        assertEquals("48600123456", PhoneNumberFormatter.normalize("+48 600 123 456"))
        assertEquals("4930123456", PhoneNumberFormatter.normalize("+49 30 123456"))
        // The mask keeps the +48 prefix and only the last three digits.
        assertEquals("+48 *** *** 456", PhoneNumberFormatter.mask("48600123456"))
    }

    @Test
    fun otpCodeIsTheFirstStandaloneRunOfFourToTenDigits() {
        assertEquals("482913", OtpCodeExtractor.extract("Twój kod logowania: 482913. Ważny 5 min."))
        // The four-digit 1234 comes first and is taken, while the eleven-digit run after it is too
        // long; in the last case 123 is too short and 12345678901 too long, so nothing is found.
        assertEquals("1234", OtpCodeExtractor.extract("Kod 1234, zamówienie 12345678901"))
        assertNull(OtpCodeExtractor.extract("Kod: 123 albo 12345678901"))
    }

    @Test
    fun startupShowsStagesThenOffersOfflineDataAfterFourSeconds() {
        assertEquals("Sprawdzamy zapisaną sesję", StartupSessionPolicy.message(0).title)
        assertEquals("Pobieramy aktualne kursy", StartupSessionPolicy.message(6).title)
        assertEquals("Przygotowujemy tryb offline", StartupSessionPolicy.message(40).title)
        // At 10 s the label reports 5 s remaining; at 15 s it says the stored data is being
        // opened.
        assertEquals("Tryb offline najpóźniej za 5 s", StartupSessionPolicy.countdownLabel(10))
        assertEquals("Otwieramy zapisane dane offline", StartupSessionPolicy.countdownLabel(15))
        // The button appears from 4 s onwards, and only when offline data exists.
        assertFalse(StartupSessionPolicy.shouldShowOfflineButton(3, offlineDataAvailable = true))
        assertTrue(StartupSessionPolicy.shouldShowOfflineButton(4, offlineDataAvailable = true))
        assertFalse(StartupSessionPolicy.shouldShowOfflineButton(30, offlineDataAvailable = false))
    }

    @Test
    fun routeCardFallsBackForMissingNamesAndShowsTheDriversStatus() {
        val route = DriverRouteDto(
            id = "R1", startsAt = "", originName = "Poznań", destinationName = " ",
            contractorName = "Kontrahent", contractName = " ", contractCode = null, relationLabel = "",
            status = "planned", driverStatus = "W TRAKCIE", distanceKm = 12.6, notes = null, truck = null,
        )
        val card = RouteDisplayMapper.toCard(route)
        assertEquals("Poznań", card.origin)
        // A blank destination falls back to Cel, an empty startsAt shows --:--, and with a blank
        // contract name and no code the contractor name is used.
        assertEquals("Cel", card.destination)
        assertEquals("--:--", card.time)
        assertEquals("Kontrahent", card.contractLabel)
        assertEquals("W TRAKCIE", card.status)
        // 12.6 km is rounded to 13 km.
        assertEquals("13 km", card.distanceLabel)

        val other = RouteDisplayMapper.toCard(route.copy(contractCode = "K-9", driverStatus = "NIEZNANY", distanceKm = 0.0))
        assertEquals("K-9", other.contractLabel)
        // With driverStatus NIEZNANY the card shows the route status planned instead, and a
        // distance of 0.0 gives an empty label.
        assertEquals("planned", other.status)
        assertEquals("", other.distanceLabel)
    }
}
