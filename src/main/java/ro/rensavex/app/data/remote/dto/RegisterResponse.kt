/*
 * Holds the new user's id, token and pseudonymous participant code returned on registration.
 */
package ro.rensavex.app.data.remote.dto

data class RegisterResponse(
    val user_id: String,
    val token: String,
    val pseudonymous_participant_code: String,
)
