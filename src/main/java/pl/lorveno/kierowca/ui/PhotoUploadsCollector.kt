/*
 * Writes each emitted list of photo uploads into the view model's state.
 */
package pl.lorveno.kierowca.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity

internal class PhotoUploadsCollector(
    private val viewModel: DriverViewModel,
) : FlowCollector<List<PhotoUploadEntity>> {

    override suspend fun emit(value: List<PhotoUploadEntity>) {
        // update retries the copy on a concurrent change, keeping other state fields intact.
        viewModel._state.update { it.copy(photoUploads = value) }
    }
}
