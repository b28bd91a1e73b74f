/*
 * Writes each emitted list of dispatch sheet uploads into the view model's state.
 */
package pl.lorveno.kierowca.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import pl.lorveno.kierowca.data.upload.DispatchSheetUploadEntity

internal class DispatchSheetUploadsCollector(
    private val viewModel: DriverViewModel,
) : FlowCollector<List<DispatchSheetUploadEntity>> {

    override suspend fun emit(value: List<DispatchSheetUploadEntity>) {
        // update reapplies the copy if the state changed concurrently, so other fields set
        // meanwhile survive.
        viewModel._state.update { it.copy(dispatchSheetUploads = value) }
    }
}
