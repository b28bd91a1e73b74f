package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto

/**
 * Only the exact, case-sensitive status "approved" gets the cancellation-request label; every
 * other status gets the plain cancel label.
 */
@Suppress("unused")
internal fun CancelRequestLabel(request: DriverLeaveRequestDto): @Composable RowScope.() -> Unit = {
    Text(if (request.status == "approved") "Poproś o anulowanie" else "Anuluj wniosek")
}
