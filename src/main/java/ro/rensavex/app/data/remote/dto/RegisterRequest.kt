/*
 * Carries sign-up credentials with age, terms, privacy and research consent flags; updates opt-in
 * defaults to false.
 */
package ro.rensavex.app.data.remote.dto

data class RegisterRequest(
    val email: String,
    val password: String,
    val age_confirmed_18_plus: Boolean,
    val app_terms_accepted: Boolean,
    val privacy_notice_acknowledged: Boolean,
    val research_participation_consent: Boolean,
    val updates_opt_in: Boolean = false,
)
