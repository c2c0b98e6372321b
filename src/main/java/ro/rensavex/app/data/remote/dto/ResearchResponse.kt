/*
 * Wraps the single research_consent flag returned from a research consent change.
 */
package ro.rensavex.app.data.remote.dto

data class ResearchResponse(
    val research_consent: Boolean,
)
