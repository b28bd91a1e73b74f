package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pl.lorveno.kierowca.diagnostics.DiagnosticSection

/**
 * Passes the section's title and entries on to DiagnosticSectionView.
 */
@Composable
private fun LazyItemScope.DiagnosticSectionItem(section: DiagnosticSection) {
    DiagnosticSectionView(section.title, section.entries)
}
