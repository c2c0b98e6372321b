/*
 * Carries only a password string, with no other field.
 */
package ro.rensavex.app.data.remote.dto

data class DeleteAccountRequest(val password: String)
