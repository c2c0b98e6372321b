/*
 * Runs sign-up and sign-in for the auth screen. Each call sets Loading right away, runs the
 * repository call in viewModelScope, and then publishes Success or an Error message through state.
 * On success, afterSignIn links local data to the signed-in user and schedules a background sync.
 * That work finishes before the final state is set, so observers see Success only after it.
 * Registration also sends the email contact preference, but only after the account was created.
 */
package ro.rensavex.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ro.rensavex.app.data.ServiceLocator
import ro.rensavex.app.data.local.LocalDataOwner
import ro.rensavex.app.data.remote.ApiException
import ro.rensavex.app.data.sync.SyncScheduler

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository = ServiceLocator.authRepository(application)

    private val _state = MutableStateFlow<AuthUiState>(AuthUiState.Idle)
    /**
     * Read-only view of _state for the UI; only this class changes the value.
     */
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    fun register(
        email: String,
        password: String,
        ageConfirmed18Plus: Boolean,
        appTermsAccepted: Boolean,
        privacyNoticeAcknowledged: Boolean,
        researchParticipationConsent: Boolean,
        updatesOptIn: Boolean = false,
        contactViaEmail: Boolean = false,
    ) {
        // A second call is not blocked while one is running, so the call that finishes last sets
        // the final state.
        _state.value = AuthUiState.Loading
        viewModelScope.launch {
            val result = authRepository.register(
                email = email,
                password = password,
                ageConfirmed18Plus = ageConfirmed18Plus,
                appTermsAccepted = appTermsAccepted,
                privacyNoticeAcknowledged = privacyNoticeAcknowledged,
                researchParticipationConsent = researchParticipationConsent,
                updatesOptIn = updatesOptIn,
            )
            if (result.isSuccess) {
                afterSignIn()
            }
            // Preferința de contact prin email se trimite doar după crearea reușită a contului.
            if (result.isSuccess && contactViaEmail) {
                // The result of this call is not checked; the final state depends only on the
                // registration result.
                authRepository.setContact(true, true, false, null)
            }
            _state.value = result.fold(
                onSuccess = { AuthUiState.Success },
                onFailure = { AuthUiState.Error(describeError(it)) },
            )
        }
    }

    fun login(email: String, password: String) {
        _state.value = AuthUiState.Loading
        viewModelScope.launch {
            val result = authRepository.login(email, password)
            if (result.isSuccess) {
                afterSignIn()
            }
            _state.value = result.fold(
                onSuccess = { AuthUiState.Success },
                onFailure = { AuthUiState.Error(describeError(it)) },
            )
        }
    }

    /**
     * Leagă datele locale de utilizatorul autentificat și pornește
     * sincronizarea în fundal.
     */
    private suspend fun afterSignIn() {
        val application = getApplication<Application>()
        // With no stored user id, local data is not reassigned, but sync is still scheduled.
        val userId = ServiceLocator.tokenManager(application).getUserIdOnce()
        if (userId != null) {
            LocalDataOwner.onSignedIn(application, userId)
        }
        SyncScheduler.scheduleSync(application)
    }

    private fun describeError(t: Throwable): String {
        // Any Throwable that is not an ApiException gives a null code and gets the generic
        // message. For example, ApiException code "EMAIL_ALREADY_REGISTERED" maps to the
        // duplicate-account text.
        val code = (t as? ApiException)?.code
        return when (code) {
            "INVALID_CREDENTIALS" -> "Email sau parolă incorectă."
            "EMAIL_ALREADY_REGISTERED" -> "Există deja un cont cu acest email."
            "VALIDATION_ERROR" ->
                "Datele introduse nu sunt valide (verifică email-ul și lungimea parolei, minim 8 caractere)."
            "NETWORK_UNAVAILABLE" ->
                "Nu s-a putut contacta serverul. Verifică adresa configurată și conexiunea la rețea."
            else -> "A apărut o eroare neașteptată. Încearcă din nou."
        }
    }
}
