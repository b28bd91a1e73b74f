/*
 * Holds the collected sections and their capture time, and renders them as a plain-text report.
 */
package pl.lorveno.kierowca.diagnostics

import java.time.Instant

data class DiagnosticSnapshot(
    val generatedAtEpochMillis: Long,
    val sections: List<DiagnosticSection>,
) {
    /**
     * Writes the header, then the time as an ISO-8601 UTC instant, then each section after a blank
     * line as a bracketed title followed by label: value lines. Severities are left out, and the
     * closing note ends without a newline.
     */
    fun asPlainText(): String = buildString {
        appendLine("Przewoźnik Demo, raport diagnostyczny")
        appendLine("Wygenerowano: ${Instant.ofEpochMilli(generatedAtEpochMillis)}")
        sections.forEach { section ->
            appendLine()
            appendLine("[${section.title}]")
            section.entries.forEach { entry ->
                appendLine("${entry.label}: ${entry.value}")
            }
        }
        appendLine()
        append("Tokeny są celowo przedstawione jako fingerprinty, raport nie zawiera danych pozwalających przejąć sesję.")
    }
}
