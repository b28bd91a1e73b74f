/*
 * One labelled value in a report, Neutral unless another severity is given.
 */
package pl.lorveno.kierowca.diagnostics

data class DiagnosticEntry(
    val label: String,
    val value: String,
    val severity: DiagnosticSeverity = DiagnosticSeverity.Neutral,
)
