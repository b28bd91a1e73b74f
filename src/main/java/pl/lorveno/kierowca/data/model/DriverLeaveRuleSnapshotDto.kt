/*
 * Snapshot of one leave rule with its mode strings and nested requirements; every property is
 * nullable and defaults to null.
 */
package pl.lorveno.kierowca.data.model

data class DriverLeaveRuleSnapshotDto(
    val code: String? = null,
    val label: String? = null,
    val unit: String? = null,
    val decisionMode: String? = null,
    val payrollMode: String? = null,
    val poolCode: String? = null,
    val rule: DriverLeaveRuleRequirementsDto? = null,
    val legalBasis: String? = null,
)
