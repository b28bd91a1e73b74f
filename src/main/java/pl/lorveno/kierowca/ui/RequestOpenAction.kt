/*
 * Zero-argument click callback that passes the bound request's id to onOpen. It reads the id when
 * invoked.
 */
package pl.lorveno.kierowca.ui

import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto

internal class RequestOpenAction(
    private val onOpen: (String) -> Unit,
    private val request: DriverLeaveRequestDto
) : Function0<Unit> {
    override fun invoke() {
        onOpen(request.id)
    }
}
