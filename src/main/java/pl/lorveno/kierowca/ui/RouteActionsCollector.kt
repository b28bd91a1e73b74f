/*
 * Writes each emitted list of route actions into the view model's state.
 */
package pl.lorveno.kierowca.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import pl.lorveno.kierowca.data.upload.RouteActionEntity

internal class RouteActionsCollector(
    private val viewModel: DriverViewModel,
) : FlowCollector<List<RouteActionEntity>> {

    override suspend fun emit(value: List<RouteActionEntity>) {
        // update retries the copy on a concurrent change, keeping other state fields intact.
        viewModel._state.update { it.copy(routeActions = value) }
    }
}
