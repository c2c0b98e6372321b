/*
 * Wraps a non-null list of MyObservationItem entries, which may be empty.
 */
package ro.rensavex.app.data.remote.dto

data class MyObservationsResponse(
    val observations: List<MyObservationItem>
)
