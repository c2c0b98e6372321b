/*
 * Holds a taxonomy payload: a version string, lists of code-label pairs, and code-label lists
 * grouped under string keys.
 */
package ro.rensavex.app.data.remote.dto

import ro.rensavex.app.data.CodeLabel

/**
 * Nothing here checks that the manifestation map's keys match codes in site_types.
 */
data class TaxonomyResponse(
    val taxonomy_version: String,
    val site_types: List<CodeLabel>,
    val manifestations_by_site_type: Map<String, List<CodeLabel>>,
    val evolution_options: List<CodeLabel>,
    val severity_perceived_options: List<CodeLabel>,
    val observed_time_precision_options: List<CodeLabel>
)
