package pl.lorveno.kierowca.diagnostics

import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * Null or blank gives "brak". Otherwise the output shows the length, a 12-hex-character hash
 * prefix and the last four characters.
 */
fun secureIdentifierSummary(value: String?): String {
    if (value.isNullOrBlank()) return "brak"
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
        .take(12)
    return "obecny, długość ${value.length}, SHA-256 $digest, końcówka …${value.takeLast(4)}"
}

/**
 * Gives the first 10 hex characters of the UTF-8 SHA-256 digest.
 */
internal fun shortFingerprint(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }
        .take(10)

internal fun statusSummary(statuses: List<String>): String =
    if (statuses.isEmpty()) {
        "0"
    } else {
        // Sorted by status name, so ["B", "A", "B"] gives "A: 1, B: 2".
        statuses.groupingBy { it }.eachCount().toSortedMap().entries
            .joinToString { (status, count) -> "$status: $count" }
    }

internal fun queueSeverity(statuses: List<String>): DiagnosticSeverity =
    when {
        // Matches substrings. PERMANENT or CONFLICT outranks FAILED.
        statuses.any { "PERMANENT" in it || "CONFLICT" in it } -> DiagnosticSeverity.Error
        // Any non-empty queue is at least Warning, even with no failure.
        statuses.any { "FAILED" in it } || statuses.isNotEmpty() -> DiagnosticSeverity.Warning
        else -> DiagnosticSeverity.Good
    }

internal fun storageSummary(directory: File): String =
    "wolne ${formatBytes(directory.usableSpace)} z ${formatBytes(directory.totalSpace)}"

/**
 * For example, 1536 gives "1.5 KB". Above TB the number grows instead of the unit. Locale.US keeps
 * the decimal dot.
 */
internal fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unitIndex = -1
    while (value >= 1024 && unitIndex < units.lastIndex) {
        value /= 1024
        unitIndex += 1
    }
    return String.format(Locale.US, "%.1f %s", value, units[unitIndex])
}

internal fun yesNo(value: Boolean): String = if (value) "tak" else "nie"
