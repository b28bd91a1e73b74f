/*
 * Compose screens for the driver's leave: the request list with the balance, one request's detail
 * with its documents and history, the new-request form with its dialogs, and the range calendar.
 * Every screen reads a single DriverUiState and reports taps through callbacks. The only state
 * kept here is local to the UI: which dialog is open, which document type is waiting for the file
 * picker, and which date field is being picked, all held with rememberSaveable. Every quantity is
 * turned into text by DriverLeaveRequestUiRules.formatQuantity with the summary's daily norm, and
 * 480 is used when no summary is loaded. Day strings travel as ISO dates and are only reformatted
 * for display.
 */
package pl.lorveno.kierowca.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import pl.lorveno.kierowca.data.model.DriverLeaveCalendarEntryDto
import pl.lorveno.kierowca.data.model.DriverLeaveForecastDto
import pl.lorveno.kierowca.data.model.DriverLeaveRequestDto
import pl.lorveno.kierowca.data.model.DriverLeaveSummaryDto
import pl.lorveno.kierowca.data.model.LeaveRequestTypeDto
import pl.lorveno.kierowca.ui.theme.TppTheme

/** Warning text on the cream background, as in the form's notices. */
private val LeaveWarningInk = Color(0xFF7A5A00)

/**
 * Shared by displayDate and by each calendar day's accessibility text. It writes an ISO
 * year-month-day as two-digit day, two-digit month and four-digit year, separated by dots.
 */
private val DisplayDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

// Leave requests list: the balance, a new request, the requests themselves (newest first, as sent).

@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun LeaveRequestsScreen(
    state: DriverUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onAdd: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // The header sits outside the pull-to-refresh box, so it stays in place while the list is
    // pulled.
    Column(modifier = Modifier.fillMaxSize()) {
        DetailHeader(onBack = onBack, title = "Wnioski urlopowe")
        // The indicator follows state.refreshing, so it stays visible until the state reports the
        // refresh as finished, not just until the gesture ends.
        val refreshState = rememberPullRefreshState(state.refreshing, onRefresh)
        // The pullRefresh modifier sits on the whole box, so a pull anywhere over the list
        // triggers onRefresh. BoxWithConstraints provides maxWidth for the padding below.
        BoxWithConstraints(modifier = Modifier.fillMaxSize().pullRefresh(refreshState)) {
            // Horizontal padding comes from screenHorizontalPaddingDp of the available width in
            // dp, with any fraction cut off by toInt.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = screenHorizontalPaddingDp(maxWidth.value.toInt()).dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The fixed items always come in this order: the stale-data banner, messages, the
                // balance, the add button, then the requests.
                item { OfflineStaleBanner(state) }
                item { FeedbackAndErrorItem(state) }
                item { LeaveBalanceItem(state) }
                item { AddButtonItem(state, onAdd) }
                // The empty-list text waits until loading stops, so it does not flash while the
                // first load is still running.
                if (state.leaveRequests.isEmpty() && !state.loading) {
                    item { Text("Nie masz jeszcze żadnych wniosków.", color = TppTheme.colors.muted) }
                }
                // Keying by id keeps each row tied to its request across refreshes. LazyColumn
                // throws if two requests share an id.
                items(state.leaveRequests, key = { it.id }) { request ->
                    LeaveRequestItemContent(request, state, onOpen)
                }
            }
            // The indicator is declared after the list, so it is drawn over the list's top edge.
            PullRefreshIndicator(
                refreshing = state.refreshing,
                state = refreshState,
                modifier = Modifier.align(Alignment.TopCenter),
                backgroundColor = TppTheme.colors.card,
                contentColor = TppTheme.colors.forest,
            )
        }
    }
}

/**
 * Annual leave first (sums from UiRules.annualTotals, then each year's pool), then the other
 * entitlements. Usage lines follow the summary's visibleUsagePoolCodes.
 */
@Composable
internal fun LeaveBalanceOverview(state: DriverUiState) {
    // The summary can be null before the first load or while offline. The heading still shows,
    // followed by the offline message.
    val summary = state.leaveSummary
    LeaveCard {
        Text("Urlop wypoczynkowy", color = TppTheme.colors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (summary == null) {
            Text("Saldo urlopu jest niedostępne. Odśwież listę, gdy będziesz online.", color = TppTheme.colors.muted)
        } else {
            LeaveBalanceLines(summary)
        }
    }
}

@Composable
private fun LeaveBalanceLines(summary: DriverLeaveSummaryDto) {
    // The same daily norm goes into every formatQuantity call, so all minute amounts on the card
    // are converted the same way.
    val norm = summary.dailyNormMinutes
    // One set of annual sums across all years drives the top lines. The per-year pools follow
    // below.
    val totals = DriverLeaveRequestUiRules.annualTotals(summary)
    DetailLine("Do wykorzystania", DriverLeaveRequestUiRules.formatQuantity(totals.availableMinutes, "minutes", norm))
    // The carried-over line appears only for a positive amount; zero or a negative value hides it.
    if (totals.carryoverMinutes > 0) {
        DetailLine("W tym z poprzednich lat", DriverLeaveRequestUiRules.formatQuantity(totals.carryoverMinutes, "minutes", norm))
    }
    // The reserved and used lines appear only when the summary lists annual usage as visible. The
    // available line shows in every case.
    if (DriverLeaveRequestUiRules.isUsageVisible(summary, "ANNUAL")) {
        DetailLine("Zarezerwowane we wnioskach", DriverLeaveRequestUiRules.formatQuantity(totals.reservedMinutes, "minutes", norm))
        DetailLine("Wykorzystane", DriverLeaveRequestUiRules.formatQuantity(totals.usedMinutes, "minutes", norm))
    }
    // One muted line per annual pool, reading available out of granted. Each pool uses its own
    // unit.
    DriverLeaveRequestUiRules.annualPools(summary).forEach { pool ->
        Text(
            "Pula ${pool.year}: ${DriverLeaveRequestUiRules.formatQuantity(pool.availableQuantity, pool.unit, norm)} " +
                "z ${DriverLeaveRequestUiRules.formatQuantity(pool.grantedQuantity, pool.unit, norm)}",
            color = TppTheme.colors.muted,
            fontSize = 13.sp,
        )
    }
    // This warning adds to the lines above rather than replacing them, so an unconfirmed balance
    // is still shown, only flagged.
    if (!summary.balanceConfigured) {
        Text("Kadry nie potwierdziły jeszcze Twojego salda urlopu.", color = LeaveWarningInk, fontSize = 13.sp)
    }
    // Reminders come from the server as ready text and are shown as given, in the warning colour.
    summary.reminders.forEach { Text(it.message, color = LeaveWarningInk, fontSize = 13.sp) }
    // The section heading is shown only when at least one non-annual pool exists.
    val others = DriverLeaveRequestUiRules.otherEntitlementPools(summary)
    if (others.isNotEmpty()) {
        Text("Inne uprawnienia", color = TppTheme.colors.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
        others.forEach { pool ->
            val available = DriverLeaveRequestUiRules.formatQuantity(pool.availableQuantity, pool.unit, norm)
            // When usage is hidden for this pool code, the suffix is empty and the value reads
            // just "dostępne" with the amount.
            val used = if (DriverLeaveRequestUiRules.isUsageVisible(summary, pool.poolCode)) {
                " · wykorzystano ${DriverLeaveRequestUiRules.formatQuantity(pool.usedQuantity, pool.unit, norm)}"
            } else {
                ""
            }
            // The label joins the pool's display name with its year, so pools of the same kind
            // from different years stay apart.
            DetailLine("${DriverLeaveRequestUiRules.poolLabel(pool.poolCode)} ${pool.year}", "dostępne $available$used")
        }
    }
}

/**
 * One request in the list. The whole card is the click target. The caller supplies the daily norm,
 * so this card does not read the summary itself.
 */
@Composable
internal fun LeaveRequestCard(
    request: DriverLeaveRequestDto,
    dailyNormMinutes: Int,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = TppTheme.colors.card),
        border = BorderStroke(1.dp, TppTheme.colors.outline),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The type text takes the free width through weight(1f), which keeps the pill at the
            // right. Top alignment holds the pill level with the first line when the type name
            // wraps.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Text(
                    DriverLeaveRequestUiRules.requestType(request),
                    modifier = Modifier.weight(1f),
                    color = TppTheme.colors.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                LeaveStatusPill(request.status)
            }
            // The period is shown with leaveDateRange, so a one-day request shows a single date.
            Text(leaveDateRange(request.dateFrom, request.dateTo), color = TppTheme.colors.ink)
            // The quantity line is drawn only when the request carries a quantity. Its unit comes
            // from the request, not the summary.
            request.requestedQuantity?.let {
                Text(
                    DriverLeaveRequestUiRules.formatQuantity(it, DriverLeaveRequestUiRules.requestQuantityUnit(request), dailyNormMinutes),
                    color = TppTheme.colors.muted,
                    fontSize = 13.sp,
                )
            }
            // Missing document types are joined with ", " (joinToString's default), each shown by
            // its label.
            if (request.missingDocumentTypes.isNotEmpty()) {
                Text(
                    "Brakuje: " + request.missingDocumentTypes.joinToString { DriverLeaveRequestUiRules.documentLabel(it) },
                    color = LeaveWarningInk,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/** Status as a coloured label: green once approved, red when it will not happen, amber while waiting. */
@Composable
internal fun LeaveStatusPill(status: String) {
    // Only "approved" is green and only the three listed statuses are red. Any other value,
    // including one the app does not know, falls to amber.
    val (background, ink) = when (status) {
        "approved" -> TppTheme.colors.successContainer to TppTheme.colors.forest
        "rejected", "revoked", "cancelled" -> TppTheme.colors.error.copy(alpha = 0.1f) to TppTheme.colors.error
        else -> TppTheme.colors.warningContainer to LeaveWarningInk
    }
    // A 50 percent corner radius rounds the short sides fully, which gives the pill shape.
    Surface(shape = RoundedCornerShape(50), color = background) {
        Text(
            DriverLeaveRequestUiRules.statusLabel(status),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A muted label above a stronger value. The list, balance, documents, history and forecast cards
 * all use it.
 */
@Composable
internal fun DetailLine(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = TppTheme.colors.muted, fontSize = 13.sp)
        Text(value, color = TppTheme.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** "12.05.2026 – 14.05.2026", one date for a one-day period, "-" without dates. */
internal fun leaveDateRange(dateFrom: String?, dateTo: String?): String {
    // Each side is formatted on its own. A side that cannot be parsed as an ISO date keeps its raw
    // text.
    val from = dateFrom?.let(::displayDate)
    val to = dateTo?.let(::displayDate)
    // The cases, traced: both null gives "-"; only an end date gives that date; equal sides or a
    // missing end give the start alone; otherwise both dates joined by a dash. Equality is checked
    // on the formatted text.
    return when {
        from == null -> to ?: "-"
        to == null || from == to -> from
        else -> "$from – $to"
    }
}

/** Server timestamp (ISO with offset) in local time, as the sync time is shown; raw text if unreadable. */
internal fun shortDateTime(value: String): String =
    runCatching { formatSyncTime(OffsetDateTime.parse(value).toInstant().toEpochMilli()) }.getOrDefault(value)

/**
 * Anything LocalDate.parse rejects, for example a full timestamp, is returned unchanged, so a
 * wrong format shows raw text rather than crashing.
 */
private fun displayDate(isoDate: String): String =
    runCatching { LocalDate.parse(isoDate).format(DisplayDateFormat) }.getOrDefault(isoDate)

/**
 * The bordered, full-width card that the balance, documents, history, forecast and step cards
 * share. Only the container colour can be changed.
 */
@Composable
private fun LeaveCard(
    containerColor: Color = TppTheme.colors.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = containerColor),
        border = BorderStroke(1.dp, TppTheme.colors.outline),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

// Request detail: the request card (cancel), submitted fields, documents, history.

@Composable
internal fun LeaveRequestDetailScreen(
    state: DriverUiState,
    onBack: () -> Unit,
    onCancel: () -> Unit,
    onUploadDocument: (documentType: String, uri: Uri) -> Unit,
) {
    // With no request selected yet, the list shows only the banner and the messages.
    val request = state.selectedLeaveRequest
    // Saveable, so an open cancel dialog survives rotation. It is passed down as MutableState so
    // the request card can raise it.
    val showCancelConfirmation = rememberSaveable { mutableStateOf(false) }
    // The type waits here while the system picker is open; the picker returns only the file.
    var pendingDocumentType by rememberSaveable { mutableStateOf<String?>(null) }
    // The callback clears the waiting type before checking the result, so a cancelled pick does
    // not leave a stale type for the next return.
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val documentType = pendingDocumentType
        pendingDocumentType = null
        // Leaving the picker without a file gives null, and nothing is sent.
        if (uri != null && documentType != null) onUploadDocument(documentType, uri)
    }
    // The type must be stored before launch, because the result callback reads it back.
    // Remembering on the launcher keeps the same lambda across recompositions.
    val onPickDocument: (String) -> Unit = remember(documentPicker) {
        { documentType ->
            pendingDocumentType = documentType
            // Only PDF, JPEG and PNG can be chosen, the three formats the missing-document hint
            // names.
            documentPicker.launch(arrayOf("application/pdf", "image/jpeg", "image/png"))
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        DetailHeader(onBack = onBack, title = "Wniosek urlopowy")
        // One bar covers both the request load and a running document upload.
        if (state.loading || state.leaveDocumentUploading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = TppTheme.colors.forest)
        }
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = screenHorizontalPaddingDp(maxWidth.value.toInt()).dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                item { OfflineStaleBanner(state) }
                item { FeedbackAndErrorItem(state) }
                if (request != null) {
                    // The card gets the dialog flag itself, so its cancel action can open the
                    // confirmation drawn at the bottom of this screen.
                    item { LeaveRequestDetailItem(request, state, showCancelConfirmation) }
                    if (request.details.isNotEmpty()) {
                        // The submitted-fields card appears only when the request has details.
                        item { LeaveRequestSubmittedDetailsItem(request.details.toList(), request) }
                    }
                    item { LeaveDocumentsSection(request, state, onPickDocument) }
                    item { LeaveRequestHistory(request, state) }
                }
            }
        }
    }
    // The dialog sits outside the list and needs the request as well as the flag. Confirm closes
    // it before calling onCancel.
    if (showCancelConfirmation.value && request != null) {
        LeaveCancelDialog(
            request = request,
            onConfirm = {
                showCancelConfirmation.value = false
                onCancel()
            },
            onDismiss = { showCancelConfirmation.value = false },
        )
    }
}

/**
 * The documents the request's rule asks for (and any the server still misses), each with its
 * upload button, then the files already attached, ordered by type.
 */
@Composable
private fun LeaveDocumentsSection(
    request: DriverLeaveRequestDto,
    state: DriverUiState,
    onPickDocument: (String) -> Unit,
) {
    // The required list joins the types the rule asks for with those the server reports missing.
    // distinct shows a type that is in both only once. Without a rule, only the missing types
    // remain.
    val requiredTypes = (request.rule?.rule?.requiredDocuments.orEmpty() + request.missingDocumentTypes).distinct()
    val documents = state.leaveDocuments.sortedWith(DocumentTypeComparator())
    // With no required types and no files, the whole card is skipped.
    if (requiredTypes.isEmpty() && documents.isEmpty()) return
    LeaveCard {
        Text("Dokumenty", color = TppTheme.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        requiredTypes.forEach { documentType ->
            val uploaded = documents.lastOrNull { it.documentType == documentType }
            Text(DriverLeaveRequestUiRules.documentLabel(documentType), color = TppTheme.colors.ink, fontWeight = FontWeight.SemiBold)
            Text(
                if (uploaded == null) "Brak dokumentu. Dodaj plik PDF, JPG lub PNG (do 20 MB)." else "Dołączono: ${uploaded.originalName}",
                color = if (uploaded == null) LeaveWarningInk else TppTheme.colors.muted,
                fontSize = 13.sp,
            )
            // The click handler is remembered per picker callback and document type, so each
            // button keeps its own stable handler.
            OutlinedButton(
                onClick = remember(onPickDocument, documentType) { DocumentUploadClick(onPickDocument, documentType) },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.isOnline && !state.leaveDocumentUploading,
                shape = MaterialTheme.shapes.medium,
            ) {
                UploadButtonLabel(uploaded)
            }
        }
        // After the required types, every attached file is listed. The upload time is added only
        // when the server gave one.
        documents.forEach { document ->
            DetailLine(
                DriverLeaveRequestUiRules.documentLabel(document.documentType),
                document.originalName + document.uploadedAt?.let { " · ${shortDateTime(it)}" }.orEmpty(),
            )
        }
    }
}

/** What happened to the request, oldest first, and how its days were settled against the pools. */
@Composable
private fun LeaveRequestHistory(request: DriverLeaveRequestDto, state: DriverUiState) {
    // A request without events and without allocations gets no history card.
    if (request.events.isEmpty() && request.allocations.isEmpty()) return
    // When no summary is loaded, 480 minutes is used as the daily norm for the amounts below.
    val norm = state.leaveSummary?.dailyNormMinutes ?: 480
    // Every allocation line uses the request's unit, not a unit of its own.
    val unit = DriverLeaveRequestUiRules.requestQuantityUnit(request)
    LeaveCard {
        Text("Historia wniosku", color = TppTheme.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // Events are drawn in the order the request lists them, each with a green dot.
        request.events.forEach { event ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The top padding lowers the dot so it lines up with the first text line.
                Box(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .size(8.dp)
                        .background(TppTheme.colors.forest, CircleShape),
                )
                Column {
                    Text(DriverLeaveRequestUiRules.eventActionLabel(event.action), color = TppTheme.colors.ink, fontWeight = FontWeight.SemiBold)
                    // A missing time or a blank comment simply drops that line from the event.
                    event.createdAt?.let { Text(shortDateTime(it), color = TppTheme.colors.muted, fontSize = 13.sp) }
                    event.comment?.takeIf { it.isNotBlank() }?.let { Text(it, color = TppTheme.colors.ink, fontSize = 13.sp) }
                }
            }
        }
        if (request.allocations.isNotEmpty()) {
            Text("Rozliczenie dni", color = TppTheme.colors.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
            // Each allocation covers one day, so leaveDateRange gets the same date twice and
            // prints a single date.
            request.allocations.forEach { allocation ->
                DetailLine(
                    leaveDateRange(allocation.date, allocation.date),
                    DriverLeaveRequestUiRules.formatQuantity(allocation.quantity, unit, norm) + " · " +
                        DriverLeaveRequestUiRules.allocationStatusLabel(allocation.status),
                )
            }
        }
    }
}

/** An approved request is not withdrawn at once: the driver asks, and the office decides. */
@Composable
private fun LeaveCancelDialog(
    request: DriverLeaveRequestDto,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only the approved status switches the title, body and confirm wording to a request for
    // cancellation.
    val approved = request.status == "approved"
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (approved) "Poprosić o anulowanie?" else "Anulować wniosek?") },
        text = {
            Text(
                if (approved) {
                    "Wniosek jest już zaakceptowany. O anulowaniu zdecyduje osoba rozpatrująca; do tego czasu urlop pozostaje zaplanowany."
                } else {
                    "Wniosek zostanie wycofany, a zarezerwowana część salda wróci do puli."
                },
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The confirm label is in the error colour because it withdraws the request or
                // asks for that.
                Text(if (approved) "Tak, poproś" else "Tak, anuluj", color = TppTheme.colors.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Nie") }
        },
    )
}

// New request: the form (AddLeaveRequestScreenContent), its dialogs, and the calendar.

@Composable
internal fun AddLeaveRequestScreen(
    state: DriverUiState,
    onBack: () -> Unit,
    onType: (String) -> Unit,
    onChangePeriod: () -> Unit,
    onMode: (String) -> Unit,
    onHours: (String) -> Unit,
    onDetail: (String, String) -> Unit,
    onNote: (String) -> Unit,
    onForecast: () -> Unit,
    onSubmit: () -> Unit,
) {
    // Holds the key of the date field whose picker is open. null means no picker. Saveable, so the
    // picker survives rotation.
    val dateFieldToPick = rememberSaveable { mutableStateOf<String?>(null) }
    // The submit confirmation flag, also kept across rotation.
    val showSubmitConfirmation = rememberSaveable { mutableStateOf(false) }
    // Without a summary, no types are offered.
    val availableTypes = state.leaveSummary?.availableTypes.orEmpty()
    // null when the state's chosen type is not among the available ones, for example after the
    // summary changed.
    val selectedType = availableTypes.firstOrNull { it.value == state.leaveRequestType }
    // The top bar holds the header, progress and messages. The form fills the content area with
    // the Scaffold's padding.
    Scaffold(
        containerColor = TppTheme.colors.surface,
        topBar = {
            // Messages stay under the bar, in sight wherever the form is scrolled to.
            Column {
                DetailHeader(onBack = onBack, title = "Nowy wniosek")
                if (state.loading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = TppTheme.colors.forest)
                }
                // The message box takes space only when there is feedback or an error to show.
                if (state.feedback != null || state.error != null) {
                    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                        FeedbackAndError(feedback = state.feedback, error = state.error)
                    }
                }
            }
        },
    ) { padding ->
        AddLeaveRequestScreenContent(
            padding = padding,
            state = state,
            availableTypes = availableTypes,
            onType = onType,
            onChangePeriod = onChangePeriod,
            selectedType = selectedType,
            onMode = onMode,
            onHours = onHours,
            onDetail = onDetail,
            onNote = onNote,
            onForecast = onForecast,
            dateFieldToPick = dateFieldToPick,
            showSubmitConfirmation = showSubmitConfirmation,
        )
    }
    // The picker writes the chosen ISO date through onDetail under the same field key. Its confirm
    // path also calls onDismiss, which clears the field and closes it.
    dateFieldToPick.value?.let { field ->
        LeaveDateFieldPickerDialog(
            field = field,
            current = state.leaveRequestDetails[field],
            onPick = { date -> onDetail(field, date) },
            onDismiss = { dateFieldToPick.value = null },
        )
    }
    // Confirming closes the dialog first, then sends.
    if (showSubmitConfirmation.value) {
        LeaveSubmitDialog(
            state = state,
            onConfirm = {
                showSubmitConfirmation.value = false
                onSubmit()
            },
            onDismiss = { showSubmitConfirmation.value = false },
        )
    }
}

/**
 * The form's title and instructions, followed by the stale-data banner.
 */
@Composable
internal fun AddLeaveRequestScreenHeader(state: DriverUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Wniosek o nieobecność", color = TppTheme.colors.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(
            "Wybierz rodzaj i termin, uzupełnij wymagane informacje, a przed wysłaniem sprawdź podsumowanie.",
            color = TppTheme.colors.muted,
        )
        OfflineStaleBanner(state)
    }
}

@Composable
internal fun AddLeaveRequestScreenSummary(state: DriverUiState) {
    // Without a summary, the green balance card is left out.
    val summary = state.leaveSummary ?: return
    // Only the available annual amount is shown here, in the summary's daily norm.
    val available = DriverLeaveRequestUiRules.annualTotals(summary).availableMinutes
    LeaveCard(containerColor = TppTheme.colors.successContainer) {
        DetailLine(
            "Dostępny urlop wypoczynkowy",
            DriverLeaveRequestUiRules.formatQuantity(available, "minutes", summary.dailyNormMinutes),
        )
    }
}

/**
 * A section heading in the form's ink colour.
 */
@Composable
internal fun DriverSectionTitle(text: String) {
    Text(text, color = TppTheme.colors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/** One numbered step of the form: the number in a green dot, the question, and its inputs. */
@Composable
internal fun GuidedStepCard(
    step: String,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The step number sits in a 28 dp green circle, followed by the question and then the caller's
    // inputs in the same card.
    LeaveCard {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(28.dp).background(TppTheme.colors.forest, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(step, color = Color.White, fontWeight = FontWeight.Bold)
            }
            Text(title, color = TppTheme.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        content()
    }
}

/**
 * The tappable line that opens the calendar. It shows the chosen range, or a prompt when nothing
 * is selected.
 */
@Composable
internal fun CalendarSummary(state: DriverUiState) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.DateRange, contentDescription = null, tint = TppTheme.colors.forest)
        Column(modifier = Modifier.weight(1f)) {
            // Both lines follow leaveCalendarHasSelection, so a date left in the state from
            // earlier is not shown until a selection is made.
            Text(
                if (state.leaveCalendarHasSelection) {
                    leaveDateRange(state.leaveRequestDateFrom, state.leaveRequestDateTo)
                } else {
                    "Wybierz termin w kalendarzu"
                },
                color = TppTheme.colors.ink,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                if (state.leaveCalendarHasSelection) "Dotknij, aby zmienić termin" else "Zobaczysz też, kto jeszcze ma wtedy urlop",
                color = TppTheme.colors.muted,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * The display label of a request mode.
 */
@Composable
internal fun ModeOptionLabel(mode: String) {
    Text(DriverLeaveRequestUiRules.modeLabel(mode))
}

/**
 * One leave type option, drawn with its display label and selected look.
 */
@Composable
internal fun LeaveRequestCardContent(item: LeaveRequestTypeDto, selected: Boolean) {
    Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        optionLabelContent(DriverLeaveRequestUiRules.typeLabel(item.value), selected)
    }
}

@Composable
internal fun LeaveTextField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    minLines: Int,
) {
    // A full-width field that reports each edit through onChange. The caller holds the value.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        minLines = minLines,
        shape = MaterialTheme.shapes.medium,
    )
}

/**
 * The display label of a detail field.
 */
@Composable
internal fun fieldLabelContent(field: String) {
    Text(DriverLeaveRequestUiRules.fieldLabel(field))
}

/**
 * The hint text shown as given.
 */
@Composable
internal fun fieldHintContent(hint: String) {
    Text(hint)
}

/**
 * A date-field card. A blank stored value counts as unset and shows the prompt in the muted
 * colour.
 */
@Composable
internal fun dateCardContent(field: String, state: DriverUiState) {
    val value = state.leaveRequestDetails[field]?.takeIf { it.isNotBlank() }
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.DateRange, contentDescription = null, tint = TppTheme.colors.forest)
        // A set value goes through leaveDateRange with the same day twice, so it is shown as one
        // formatted date, or as raw text if it is not ISO.
        Text(
            value?.let { leaveDateRange(it, it) } ?: "Wybierz datę",
            color = if (value == null) TppTheme.colors.muted else TppTheme.colors.ink,
        )
    }
}

/** The summary the server computed for the request as it stands; sending needs a sufficient one. */
@Composable
internal fun LeaveForecastCard(state: DriverUiState, forecast: DriverLeaveForecastDto) {
    // The same 480-minute fallback as the history card when the summary is missing.
    val norm = state.leaveSummary?.dailyNormMinutes ?: 480
    // The card is green when the balance covers the request and amber when it does not.
    LeaveCard(containerColor = if (forecast.sufficientBalance) TppTheme.colors.successContainer else TppTheme.colors.warningContainer) {
        Text("Podsumowanie wniosku", color = TppTheme.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        DetailLine("Termin", leaveDateRange(state.leaveRequestDateFrom, state.leaveRequestDateTo))
        DetailLine("Dni pracujące w terminie", forecast.workingDaysCount.toString())
        DetailLine("Zostanie zarezerwowane", DriverLeaveRequestUiRules.formatQuantity(forecast.requestedQuantity, forecast.quantityUnit, norm))
        // The pool amount is shown only when the balance is configured.
        if (forecast.balanceConfigured) {
            DetailLine("Dostępne w puli", DriverLeaveRequestUiRules.formatQuantity(forecast.availableQuantity, forecast.quantityUnit, norm))
        }
        // The settlement line appears only when the server gives a non-blank label.
        forecast.financialTreatmentLabel?.takeIf { it.isNotBlank() }?.let { DetailLine("Sposób rozliczenia", it) }
        // The rules turn the impact value into a warning text. When they give null, no line is
        // drawn.
        DriverLeaveRequestUiRules.annualEntitlementImpact(forecast.annualEntitlementImpact)?.let {
            Text(it, color = LeaveWarningInk, fontSize = 13.sp)
        }
        // The red line repeats the shortfall in words, next to the amber card colour.
        if (!forecast.sufficientBalance) {
            Text(
                "Dostępne saldo jest za małe na ten wniosek. Zmień termin lub rodzaj nieobecności.",
                color = TppTheme.colors.error,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Date fields of a type (e.g. the child's birth date) are stored as ISO dates, as the server reads them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LeaveDateFieldPickerDialog(
    field: String,
    current: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The picker counts in UTC midnights.
    val initial = current?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    // An unreadable or missing value starts the picker with no day chosen.
    val pickerState = rememberDatePickerState(
        initialSelectedDateMillis = initial?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
    )
    // Confirming with no day chosen only closes the dialog, and the stored value stays as it was.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    pickerState.selectedDateMillis?.let {
                        // Reading the millis back in UTC returns the same calendar day that was
                        // tapped, whatever the device's time zone. toString writes it in ISO form.
                        onPick(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString())
                    }
                    onDismiss()
                },
            ) { Text("Wybierz") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Anuluj") }
        },
    ) {
        // The picker's title names the field being filled.
        DatePicker(
            state = pickerState,
            title = { Text(DriverLeaveRequestUiRules.fieldLabel(field), modifier = Modifier.padding(start = 24.dp, end = 12.dp, top = 16.dp)) },
        )
    }
}

/**
 * The last check before sending. It repeats the type label and period from the state.
 */
@Composable
private fun LeaveSubmitDialog(
    state: DriverUiState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The body shows the chosen type and period. "Popraw" only closes the dialog and returns to
    // the form.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Wysłać wniosek?") },
        text = {
            Text(
                DriverLeaveRequestUiRules.typeLabel(state.leaveRequestType) + ", " +
                    leaveDateRange(state.leaveRequestDateFrom, state.leaveRequestDateTo) +
                    ". Po wysłaniu odpowiednia część salda zostanie zarezerwowana do decyzji.",
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("Wyślij", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Popraw") }
        },
    )
}

/**
 * Months from the current one to the last loaded day (half a year per load). The first tap picks
 * a day, a second one closes the range; past days cannot be picked. A dot marks days someone is on
 * leave, and the panel below lists who is away in the chosen period.
 */
@Composable
internal fun LeaveCalendarScreen(
    state: DriverUiState,
    onBack: () -> Unit,
    onDate: (String) -> Unit,
    onLoadMore: () -> Unit,
    onContinue: () -> Unit,
) {
    // Today comes from the device clock and default zone. It sets the first month and the earliest
    // day that can be picked.
    val today = LocalDate.now()
    val firstMonth = YearMonth.from(today)
    // The last month is the month of the loaded-until day. When that is missing or unreadable, it
    // is five months after the current one, which makes six months in all.
    val lastMonth = state.leaveCalendarLoadedUntil
        ?.let { runCatching { YearMonth.from(LocalDate.parse(it)) }.getOrNull() }
        ?: firstMonth.plusMonths(5)
    // Months run from the current one up to and including the last. If the last month lies before
    // the current one, takeWhile stops at once and the list is empty.
    val months = generateSequence(firstMonth) { it.plusMonths(1) }.takeWhile { !it.isAfter(lastMonth) }.toList()
    // Both ends count only while a selection exists, and an unreadable end becomes null. The start
    // can be set while the end is still null.
    val selectedFrom = state.leaveRequestDateFrom.takeIf { state.leaveCalendarHasSelection }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    val selectedTo = state.leaveRequestDateTo.takeIf { state.leaveCalendarHasSelection }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    Column(modifier = Modifier.fillMaxSize()) {
        DetailHeader(onBack = onBack, title = "Termin nieobecności")
        if (state.leaveCalendarLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = TppTheme.colors.forest)
        }
        // weight(1f) lets the months scroll while the bottom panel keeps its place.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            item {
                Text(
                    "Dotknij pierwszego i ostatniego dnia nieobecności. Kropka oznacza, że ktoś ma wtedy urlop.",
                    color = TppTheme.colors.muted,
                )
            }
            // Each month's string form is its key, and it is unique within the list.
            items(months, key = { it.toString() }) { month ->
                LeaveCalendarMonth(month, today, state.leaveCalendarEntries, selectedFrom, selectedTo, onDate)
            }
            item {
                // Loading more needs a connection and is blocked while a load is running.
                OutlinedButton(
                    onClick = onLoadMore,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.isOnline && !state.leaveCalendarLoading,
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Text("Pokaż kolejne miesiące")
                }
            }
        }
        // The panel under the list shows the error, the chosen period, who is away, and the
        // continue button.
        Surface(color = TppTheme.colors.card, shadowElevation = 6.dp) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ErrorText(error = state.error)
                // The period text depends on a readable start day; the raw state strings are then
                // formatted by leaveDateRange.
                Text(
                    if (selectedFrom != null) leaveDateRange(state.leaveRequestDateFrom, state.leaveRequestDateTo) else "Nie wybrano terminu",
                    color = TppTheme.colors.ink,
                    fontWeight = FontWeight.Bold,
                )
                if (selectedFrom != null) {
                    // Only entries that overlap the chosen period are listed, sorted through the
                    // two comparators given here.
                    val others = DriverLeaveRequestUiRules
                        .calendarEntriesForRange(state.leaveCalendarEntries, state.leaveRequestDateFrom, state.leaveRequestDateTo)
                        .sortedWith(LeaveCalendarThenByComparator(LeaveCalendarDateComparator()))
                    if (others.isEmpty()) {
                        Text("W tym terminie nikt nie ma urlopu.", color = TppTheme.colors.muted, fontSize = 13.sp)
                    } else {
                        Text("W tym terminie urlop mają:", color = TppTheme.colors.muted, fontSize = 13.sp)
                        // The list of absent colleagues scrolls inside at most 180 dp, so a long
                        // list does not push the button off screen.
                        Column(modifier = Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState())) {
                            others.forEach { LeaveCalendarEntryRow(it) }
                        }
                    }
                }
                // Continue needs only a readable start day; the end may still be empty.
                Button(
                    onClick = onContinue,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled = selectedFrom != null,
                    shape = MaterialTheme.shapes.medium,
                    colors = ButtonDefaults.buttonColors(containerColor = TppTheme.colors.forest),
                ) {
                    Text("Dalej", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * One month as a grid of seven columns. Each day gets a square cell with its state worked out
 * here.
 */
@Composable
private fun LeaveCalendarMonth(
    month: YearMonth,
    today: LocalDate,
    entries: List<DriverLeaveCalendarEntryDto>,
    selectedFrom: LocalDate?,
    selectedTo: LocalDate?,
    onDate: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // "LLLL" gives the standalone Polish month name. The first letter is then raised, since
        // Polish month names are lowercase.
        Text(
            month.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("pl-PL")))
                .replaceFirstChar { it.titlecase(Locale.forLanguageTag("pl-PL")) },
            color = TppTheme.colors.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        Row {
            // Headers run from Monday to Sunday, matching the offset below.
            listOf("Pn", "Wt", "Śr", "Cz", "Pt", "So", "Nd").forEach {
                Text(it, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, color = TppTheme.colors.muted, fontSize = 12.sp)
            }
        }
        // Weeks start on Monday; the days before the 1st stay empty.
        val days = List(month.atDay(1).dayOfWeek.value - 1) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
        // Example: a 31-day month whose 1st is a Wednesday has 2 empty cells, so 33 cells make
        // four weeks of 7 and a last week of 5.
        days.chunked(7).forEach { week ->
            Row {
                week.forEach { day ->
                    Box(modifier = Modifier.weight(1f).aspectRatio(1f)) {
                        // Empty cells keep their width but draw nothing.
                        if (day != null) {
                            // Days before today cannot be tapped. A day is highlighted only when
                            // both ends are known and it lies between them, ends included.
                            LeaveCalendarDay(
                                day = day,
                                selectable = !day.isBefore(today),
                                selected = selectedFrom != null && selectedTo != null && !day.isBefore(selectedFrom) && !day.isAfter(selectedTo),
                                someoneAway = DriverLeaveRequestUiRules.calendarEntriesForDate(entries, day).isNotEmpty(),
                                onDate = onDate,
                            )
                        }
                    }
                }
                // Spacers fill a short last week. In the example, 5 days get 2 spacers, so the
                // cells stay one seventh wide.
                repeat(7 - week.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * One calendar cell. A tap sends the day's ISO string through onDate. Past days are disabled, but
 * screen readers still get the full date.
 */
@Composable
private fun LeaveCalendarDay(
    day: LocalDate,
    selectable: Boolean,
    selected: Boolean,
    someoneAway: Boolean,
    onDate: (String) -> Unit,
) {
    // clickable(enabled = selectable) ignores taps on past days. The description gives the full
    // day.month.year date instead of the bare day number.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(2.dp)
            .background(if (selected) TppTheme.colors.forest else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(enabled = selectable) { onDate(day.toString()) }
            .semantics { contentDescription = day.format(DisplayDateFormat) },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            day.dayOfMonth.toString(),
            color = when {
                // Selected days get white text on green. Past days are faded, and all others use
                // the normal ink.
                selected -> Color.White
                !selectable -> TppTheme.colors.muted.copy(alpha = 0.5f)
                else -> TppTheme.colors.ink
            },
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
        // The absence dot turns white on a selected day so it stays visible on the green.
        if (someoneAway) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 4.dp)
                    .size(5.dp)
                    .background(if (selected) Color.White else Color(0xFFB45309), CircleShape),
            )
        }
    }
}

/** Who is away and when; the phone number dials the colleague (ACTION_DIAL, no call permission). */
@Composable
private fun LeaveCalendarEntryRow(entry: DriverLeaveCalendarEntryDto) {
    // The context is read here because the dial intent is started from it.
    val context = LocalContext.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A colleague without a display name is shown as "Kierowca".
            Text(entry.driver.displayName ?: "Kierowca", color = TppTheme.colors.ink, fontWeight = FontWeight.SemiBold)
            // The server's type label wins when it is not blank; otherwise the rules' label for
            // the type code is used.
            Text(
                (entry.typeLabel?.takeIf { it.isNotBlank() } ?: DriverLeaveRequestUiRules.typeLabel(entry.type)) + " · " +
                    leaveDateRange(entry.dateFrom, entry.dateTo) + " · " + DriverLeaveRequestUiRules.statusLabel(entry.status),
                color = TppTheme.colors.muted,
                fontSize = 13.sp,
            )
        }
        // The dial button appears only when the rules build a dial URI from the number.
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        DriverLeaveRequestUiRules.phoneDialUri(entry.driver.phoneNumber)?.let { dialUri ->
            TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(dialUri))) }) {
                Icon(Icons.Outlined.Phone, contentDescription = null, tint = TppTheme.colors.forest)
                Spacer(modifier = Modifier.size(4.dp))
                // The button shows the number as stored, not the built URI.
                Text(entry.driver.phoneNumber.orEmpty(), color = TppTheme.colors.forest)
            }
        }
    }
}
