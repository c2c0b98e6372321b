/*
 * Points to a phenomenon by existing id or by new-phenomenon details; both fields default to null.
 */
package ro.rensavex.app.data.remote.dto

data class PhenomenonRef(
    val existing_phenomenon_id: String? = null,
    val new_phenomenon: NewPhenomenonRef? = null,
)
