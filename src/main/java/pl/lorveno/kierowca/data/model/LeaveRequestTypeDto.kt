package pl.lorveno.kierowca.data.model

/**
 * One request type the driver may pick. The requirement fields mirror DriverLeaveRuleRequirementsDto
 * and take its defaults when absent.
 */
data class LeaveRequestTypeDto(
    val value: String,
    val category: String? = null,
    val decisionMode: String? = null,
    val requestModes: List<String> = listOf("days"),
    val requiredFields: List<String> = emptyList(),
    val requiredDocuments: List<String> = emptyList(),
    val fieldOptions: Map<String, Map<String, String>> = emptyMap(),
    val financialTreatmentLabel: String? = null,
    val annualEntitlementImpact: String? = null,
    val requiresHrVerification: List<String> = emptyList(),
)
