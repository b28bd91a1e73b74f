/*
 * Holds one driver leave request as a value with read-only properties; dates, status, allowed
 * decisions, events, allocations, payroll settings and legal-verification checks are kept as plain
 * strings, flags and lists, and are not parsed or checked here.
 */
package pl.lorveno.kierowca.data.model

/**
 * Only id, dateFrom, dateTo, type and status must be passed, and dateFrom and dateTo may still be
 * null. Every other property falls back to null, false, an empty collection, requestMode "days" or
 * version 1. As a data class, equality and copy cover every property, so two requests that differ
 * only in events or details compare unequal.
 */
data class DriverLeaveRequestDto(
    val id: String, val driver: DriverDto? = null, val dateFrom: String?, val dateTo: String?,
    val type: String, val ruleCode: String? = null, val typeLabel: String? = null,
    val requestMode: String = "days", val requestedQuantity: Int? = null,
    val quantityUnit: String? = null, val rule: DriverLeaveRuleSnapshotDto? = null,
    val details: Map<String, String> = emptyMap(), val note: String? = null, val status: String,
    val version: Long = 1, val updatedAt: String? = null, val allowedDecisions: List<String> = emptyList(),
    val canCancel: Boolean = false, val submittedAt: String? = null,
    val decidedAt: String? = null, val decisionComment: String? = null,
    val events: List<DriverLeaveRequestEventDto> = emptyList(),
    val allocations: List<DriverLeaveAllocationDto> = emptyList(),
    val balanceConfigurationRequired: Boolean = false, val missingDocumentTypes: List<String> = emptyList(),
    val payrollMode: String? = null, val payrollItemTypes: List<String> = emptyList(),
    val financialTreatmentLabel: String? = null, val affectsAnnualLeaveBalance: Boolean = false,
    val annualEntitlementImpact: String? = null, val requiresLegalVerification: Boolean = false,
    val legalVerificationChecks: List<String> = emptyList(),
)
