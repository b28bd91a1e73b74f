package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Content of the copy-report button. It reads copiedDelegate.value here, so flipping that flag
 * recomposes this label.
 */
@Suppress("KotlinConstantConditions")
private class CopyReportButtonContent(private val copiedDelegate: MutableState<Boolean>) :
    Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(buttonScope: RowScope, composer: Composer, changed: Int) {
        // Same skip rule as the other scope lambdas: no forced change, and the composer must allow
        // skipping.
        if (changed and 0b0001_0001 != 0b0001_0000 || !composer.skipping) {
            if (isTraceInProgress()) traceEventStart(
                -110020096,
                changed,
                -1,
                "pl.lorveno.kierowca.ui.DiagnosticsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DriverApp.kt:4288)"
            )
            // A null contentDescription marks the icon as decorative, and the text label beside it
            // carries the meaning.
            Icon(Icons.Outlined.ContentCopy, null, modifier = Modifier.Companion)
            Spacer(Modifier.Companion.width(8.dp))
            Text(if (copiedDelegate.value) "Skopiowano" else "Kopiuj raport", fontWeight = FontWeight.Bold)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
