/*
 * Carries a single non-null phenomenon type string and nothing else.
 */
package ro.rensavex.app.data.remote.dto

data class NewPhenomenonRef(
    val phenomenon_type: String
)
