/*
 * Pairs a new email address with a password, both non-null.
 */
package ro.rensavex.app.data.remote.dto

data class EmailChangeRequest(
    val new_email: String,
    val password: String,
)
