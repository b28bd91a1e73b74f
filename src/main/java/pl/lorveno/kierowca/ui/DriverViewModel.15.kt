package pl.lorveno.kierowca.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.lorveno.kierowca.data.DriverRepository
import pl.lorveno.kierowca.data.model.LeaveRequestTypeDto

class DriverViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DriverRepository(application)
    private val _state = MutableStateFlow(DriverUiState())
    val state: StateFlow<DriverUiState> = _state

    fun uploadSelectedLeaveDocument(documentType: String, uri: Uri) {
        val selectedRequest = _state.value.selectedLeaveRequest ?: return
        if (!_state.value.isOnline) {
            _state.update { it.copy(error = "Dodanie dokumentu wymaga połączenia z internetem.") }
            return
        }
        // Extra calls are ignored while an upload is in progress.
        if (_state.value.leaveDocumentUploading) return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    leaveDocumentUploading = true,
                    error = null,
                    leaveActionMessage = null,
                )
            }
            runCatching { repository.uploadLeaveDocument(selectedRequest.id, documentType, uri) }
                .onSuccess { uploaded ->
                    _state.update { current ->
                        val updatedRequest = current.selectedLeaveRequest?.copy(
                            missingDocumentTypes = current.selectedLeaveRequest.missingDocumentTypes - documentType,
                        )
                        // Any earlier document of the same type is replaced, keeping one per type,
                        // sorted by type.
                        current.copy(
                            selectedLeaveRequest = updatedRequest,
                            leaveRequests = current.leaveRequests.map { request ->
                                if (request.id == updatedRequest?.id) updatedRequest else request
                            },
                            leaveDocuments = (current.leaveDocuments.filterNot { it.documentType == uploaded.documentType } + uploaded)
                                .sortedBy { it.documentType },
                            leaveActionMessage = "Dokument został bezpiecznie dołączony do wniosku.",
                            error = null,
                        )
                    }
                }
                .onFailure { error -> _state.update { withApiError(it, error) } }
            // Runs after both success and failure, because runCatching keeps a failed upload from
            // skipping this reset.
            _state.update { it.copy(leaveDocumentUploading = false) }
        }
    }

    /**
     * Null when there is no summary or the chosen type is not offered.
     */
    private fun selectedLeaveRequestType(): LeaveRequestTypeDto? =
        _state.value.leaveSummary?.availableTypes?.firstOrNull { it.value == _state.value.leaveRequestType }

    private fun requestedLeaveMinutes(state: DriverUiState): Int? {
        // Null when the mode is not hours, or when the text is unparsable or not positive.
        if (state.leaveRequestMode != "hours") return null
        val hours = state.leaveRequestHoursText.replace(',', '.').toDoubleOrNull() ?: return null
        // Comma decimals are accepted and fractions of a minute are truncated, so "1,5" gives 90
        // minutes, while "0,01" gives 0 and therefore null.
        val minutes = (hours * 60).toInt()
        return minutes.takeIf { it > 0 }
    }
}
