/*
 * Holds a report draft as one immutable value: site type, manifestation, location, observation
 * time, perceived evolution and severity, description, photo paths and follow-up links.
 */
package ro.rensavex.app.ui.report

/**
 * Every property is nullable and defaults to null, so a snapshot with no arguments is empty; as a
 * data class it compares by value, and copy() changes single fields.
 */
data class ReportDraftSnapshot(
    val savedAtIso: String? = null,
    val siteTypeCode: String? = null,
    val manifestationCode: String? = null,
    val manifestationChoiceCode: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyM: Double? = null,
    val locationConfidenceClass: String? = null,
    val locationMethod: String? = null,
    val locationCorrectedManually: Boolean? = null,
    val locationNote: String? = null,
    val observedTimePrecision: String? = null,
    val observedAtIso: String? = null,
    val evolutionPerceived: String? = null,
    val severityPerceived: String? = null,
    val description: String? = null,
    val photoPaths: List<String>? = null,
    val followUpSiteId: String? = null,
    val followUpPhenomenonId: String? = null,
    val followUpSiteTypeCode: String? = null,
    val followUpLabel: String? = null,
    val geocodedLabel: String? = null
)
