package ro.rensavex.app.data.remote.dto

/**
 * The field names are the wire keys of the login body.
 */
data class LoginRequest(
    val email: String,
    val password: String,
)
