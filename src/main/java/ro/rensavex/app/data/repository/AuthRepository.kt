package ro.rensavex.app.data.repository

import java.io.IOException

import kotlinx.coroutines.flow.Flow

import retrofit2.HttpException

import ro.rensavex.app.data.local.TokenManager
import ro.rensavex.app.data.remote.ApiException
import ro.rensavex.app.data.remote.ApiService
import ro.rensavex.app.data.remote.toApiException
import ro.rensavex.app.data.remote.dto.ContactRequest
import ro.rensavex.app.data.remote.dto.ContactResponse
import ro.rensavex.app.data.remote.dto.DeleteAccountRequest
import ro.rensavex.app.data.remote.dto.EmailChangeRequest
import ro.rensavex.app.data.remote.dto.LoginRequest
import ro.rensavex.app.data.remote.dto.PhoneCodeRequest
import ro.rensavex.app.data.remote.dto.PreferencesDto
import ro.rensavex.app.data.remote.dto.ProfileDto
import ro.rensavex.app.data.remote.dto.RegisterRequest
import ro.rensavex.app.data.remote.dto.ResearchRequest

/**
 * Wraps [ApiService] with `Result`-based safe calls and persists session
 * data through [TokenManager]. HTTP errors surface as [ApiException].
 */
class AuthRepository(
    private val api: ApiService,
    private val tokenManager: TokenManager
) {
    val isLoggedIn: Flow<Boolean> = tokenManager.isLoggedInFlow
    val pseudonymousCode: Flow<String?> = tokenManager.pseudonymousCodeFlow

    /** Local mirror of the server's research-participation consent, if known. */
    val researchConsent: Flow<Boolean?> = tokenManager.researchConsentFlow

    suspend fun register(
        email: String,
        password: String,
        ageConfirmed18Plus: Boolean,
        appTermsAccepted: Boolean,
        privacyNoticeAcknowledged: Boolean,
        researchParticipationConsent: Boolean,
        updatesOptIn: Boolean = false
    ): Result<String> = safeCall {
        val response = api.register(
            RegisterRequest(
                email = email,
                password = password,
                age_confirmed_18_plus = ageConfirmed18Plus,
                app_terms_accepted = appTermsAccepted,
                privacy_notice_acknowledged = privacyNoticeAcknowledged,
                research_participation_consent = researchParticipationConsent,
                updates_opt_in = updatesOptIn
            )
        )
        // The session is persisted before the consent mirror, so a logged-in state is recorded
        // even if the later write fails.
        tokenManager.saveSession(
            response.user_id,
            response.token,
            response.pseudonymous_participant_code
        )
        // Record the consent given at registration as the local mirror.
        tokenManager.saveResearchConsent(researchParticipationConsent)
        response.pseudonymous_participant_code
    }

    suspend fun login(email: String, password: String): Result<Unit> = safeCall {
        val response = api.login(LoginRequest(email = email, password = password))
        // The login response carries no pseudonymous code — fetch the profile
        // once to fill it in; a failed profile call does not fail the login.
        tokenManager.saveSession(response.user_id, response.token, null)
        // The session is saved before this call. Any failure of the profile fetch is swallowed and
        // leaves only the code and consent unset.
        runCatching { api.getProfile() }.getOrNull()?.let { profile ->
            profile.pseudonymous_participant_code?.let {
                tokenManager.savePseudonymousCode(it)
            }
            // The server's stored consent replaces whatever this device held locally.
            tokenManager.saveResearchConsent(profile.research_consent)
        }
    }

    /**
     * Fetch the current profile and refresh the locally persisted research
     * consent (and pseudonymous code). Returns the full profile.
     */
    suspend fun getProfile(): Result<ProfileDto> = safeCall {
        val profile = api.getProfile()
        // A null code leaves any previously stored code in place rather than clearing it.
        profile.pseudonymous_participant_code?.let {
            tokenManager.savePseudonymousCode(it)
        }
        tokenManager.saveResearchConsent(profile.research_consent)
        profile
    }

    /**
     * Set the contact preferences. Blank/null phone is normalized to null.
     * Returns the endpoint's contact response.
     */
    suspend fun setContact(
        optIn: Boolean,
        viaEmail: Boolean,
        viaPhone: Boolean,
        phone: String?
    ): Result<ContactResponse> = safeCall {
        // For example, " 0712 " becomes "0712", and "   " or null becomes null, so the backend
        // never receives a blank phone.
        val normalizedPhone = phone?.trim()
            ?.takeIf { it.isNotBlank() }
        api.putContact(
            ContactRequest(
                opt_in = optIn,
                via_email = viaEmail,
                via_phone = viaPhone,
                phone = normalizedPhone
            )
        )
    }

    /** Resend the contact email-verification message. */
    suspend fun resendContactEmail(): Result<Unit> = safeCall {
        api.resendContactEmail()
    }

    /** Submit the verification code sent to the contact email. */
    suspend fun verifyEmailCode(code: String): Result<Unit> = safeCall {
        // Surrounding whitespace, such as from a pasted code, is stripped before submission.
        api.verifyEmailCode(PhoneCodeRequest(code = code.trim()))
    }

    /** Request an email change; returns the pending email address (null if the server omits it). */
    suspend fun changeEmail(newEmail: String, password: String): Result<String?> = safeCall {
        api.changeEmail(EmailChangeRequest(newEmail.trim(), password)).pending_email
    }

    /** Confirm a pending email change with its code; returns the new email. */
    suspend fun verifyEmailChange(code: String): Result<String> = safeCall {
        api.verifyEmailChange(PhoneCodeRequest(code = code.trim())).email
    }

    /** Cancel a pending email change. */
    suspend fun cancelEmailChange(): Result<Unit> = safeCall {
        api.cancelEmailChange()
    }

    /** Ask the backend to send a verification code to the contact phone. */
    suspend fun sendPhoneCode(): Result<Unit> = safeCall {
        api.sendPhoneCode()
    }

    /** Submit the verification code sent to the contact phone. */
    suspend fun verifyPhoneCode(code: String): Result<Unit> = safeCall {
        api.verifyPhoneCode(PhoneCodeRequest(code = code.trim()))
    }

    /** App-update notification preference, read from the preferences endpoint. */
    suspend fun getUpdatesOptIn(): Result<Boolean> = safeCall {
        api.getPreferences().updates_opt_in
    }

    /** Persist the app-update notification preference and return it as saved. */
    suspend fun setUpdatesOptIn(on: Boolean): Result<Boolean> = safeCall {
        api.putPreferences(PreferencesDto(updates_opt_in = on)).updates_opt_in
    }

    /**
     * Change (or withdraw) research-participation consent. Also updates the
     * locally persisted consent mirror.
     */
    suspend fun setResearchParticipation(participate: Boolean): Result<Boolean> = safeCall {
        // The mirror stores the value the server returns, not the requested one, so the two cannot
        // drift if the server answers differently.
        val saved = api.putResearch(ResearchRequest(participate = participate))
            .research_consent
        tokenManager.saveResearchConsent(saved)
        saved
    }

    /**
     * Delete the account server-side, then wipe local data (via
     * [onLocalCleanup]) and the persisted session.
     */
    suspend fun deleteAccount(
        password: String,
        onLocalCleanup: suspend () -> Unit
    ): Result<Unit> = safeCall {
        // The server deletion must succeed first. A wrong password or a network error fails here,
        // before any local data or the session is touched.
        api.deleteAccount(DeleteAccountRequest(password = password))
        onLocalCleanup()
        // The session is cleared last, after the caller's cleanup has run.
        tokenManager.clearSession()
    }

    /**
     * This is local only: no server call is made, and the server-side session is not revoked here.
     */
    suspend fun logout() {
        tokenManager.clearSession()
    }

    /**
     * Only HttpException and IOException become failures. Any other exception thrown by the block
     * propagates to the caller, so callers cannot rely on every error arriving as Result.failure.
     */
    private suspend fun <T> safeCall(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: HttpException) {
            Result.failure(e.toApiException())
        } catch (e: IOException) {
            // Status 0 marks a failure with no HTTP response, which keeps it apart from real
            // server status codes. The message is user-facing text.
            Result.failure(
                ApiException("NETWORK_UNAVAILABLE", 0, "Nu s-a putut contacta serverul.")
            )
        }
    }
}
