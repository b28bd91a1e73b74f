/*
 * Health grade attached to each entry; the plain-text report does not print it.
 */
package pl.lorveno.kierowca.diagnostics

enum class DiagnosticSeverity {
    Neutral,
    Good,
    Warning,
    Error,
}
