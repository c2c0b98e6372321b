/*
 * Holds a user's profile: participant code, research and contact consent flags, contact channels,
 * and email state.
 */
package ro.rensavex.app.data.remote.dto

/**
 * The last four fields default to false or null, so callers may omit them.
 */
data class ProfileDto(
    val pseudonymous_participant_code: String?,
    val research_consent: Boolean,
    val updates_opt_in: Boolean,
    val contact_opt_in: Boolean,
    val contact_via_email: Boolean,
    val contact_via_phone: Boolean,
    val contact_phone: String?,
    val contact_email_verified: Boolean = false,
    val contact_phone_verified: Boolean = false,
    val email: String? = null,
    val pending_email: String? = null,
)
