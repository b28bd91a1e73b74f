/*
 * Data holder for what a leave rule requires of a request; each property has a default, so omitted
 * values give empty collections, nulls or false.
 */
package pl.lorveno.kierowca.data.model

data class DriverLeaveRuleRequirementsDto(
    val requestModes: List<String> = listOf("days"),
    val requiredFields: List<String> = emptyList(),
    val requiredDocuments: List<String> = emptyList(),
    val fieldOptions: Map<String, Map<String, String>> = emptyMap(),
    val description: String? = null,
    val financialTreatmentLabel: String? = null,
    val affectsAnnualLeaveBalance: Boolean = false,
    val annualEntitlementImpact: String? = null,
    val requiresHrVerification: List<String> = emptyList(),
)
