/*
 * A titled, ordered group of entries that forms one report section.
 */
package pl.lorveno.kierowca.diagnostics

data class DiagnosticSection(
    val title: String,
    val entries: List<DiagnosticEntry>,
)
