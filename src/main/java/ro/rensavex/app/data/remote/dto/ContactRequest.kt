/*
 * Holds the opt-in, email and phone flags, plus a nullable phone number.
 */
package ro.rensavex.app.data.remote.dto

data class ContactRequest(
    val opt_in: Boolean,
    val via_email: Boolean,
    val via_phone: Boolean,
    val phone: String?,
)
