package ro.rensavex.app.data.remote.dto

/**
 * The account's email after a confirmed change.
 */
data class EmailVerifyResponse(val email: String)
