package pl.lorveno.kierowca.domain

object PhoneNumberFormatter {
    // Keeps digits only, drops a leading "00" and prefixes 9-digit local numbers with the 48 country code.
    fun normalize(input: String): String {
        // E.g. "0048 600 123 456" and "600-123-456" both become "48600123456".
        val digits = input.filter(Char::isDigit).removePrefix("00")
        return when {
            digits.length == 9 -> "48$digits"
            else -> digits
        }
    }

    fun mask(normalized: String): String = "+48 *** *** ${normalized.takeLast(3)}"
}
