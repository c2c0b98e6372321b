/*
 * Data holder pairing a user id with a token, both non-null strings.
 */
package ro.rensavex.app.data.remote.dto

data class LoginResponse(
    val user_id: String,
    val token: String
)
