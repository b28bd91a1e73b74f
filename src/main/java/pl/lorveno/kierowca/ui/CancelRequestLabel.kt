/*
 * Renders a leave request's cancel-button label, picked from the request's status.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto

@Composable
internal fun RowScope.DriverLeaveCancelButtonContent(request: DriverLeaveRequestDto) {
    // Only an exact "approved" match gets the first text; every other status gets the second.
    Text(if (request.status == "approved") "Poproś o anulowanie" else "Anuluj wniosek")
}
