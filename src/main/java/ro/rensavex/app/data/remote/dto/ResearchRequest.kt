/*
 * Wraps a single participate flag sent to set research consent.
 */
package ro.rensavex.app.data.remote.dto

data class ResearchRequest(
    val participate: Boolean,
)
