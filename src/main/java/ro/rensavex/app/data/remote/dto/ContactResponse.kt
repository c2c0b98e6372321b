/*
 * Mirrors the contact settings with a nullable phone; the verification and confirmation-sent flags
 * default to false when omitted.
 */
package ro.rensavex.app.data.remote.dto

data class ContactResponse(
    val contact_opt_in: Boolean,
    val contact_via_email: Boolean,
    val contact_via_phone: Boolean,
    val contact_phone: String?,
    val contact_email_verified: Boolean = false,
    val contact_phone_verified: Boolean = false,
    val email_confirmation_sent: Boolean = false,
)
