/*
 * Renders one diagnostic section as a lazy-list item by handing its title and entries to
 * DiagnosticSectionView.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pl.lorveno.kierowca.diagnostics.DiagnosticSection

@Composable
internal fun LazyItemScope.DiagnosticSectionItem(section: DiagnosticSection) {
    DiagnosticSectionView(section.title, section.entries)
}
