package ro.rensavex.app.ui.navigation

import androidx.compose.runtime.MutableState
import ro.rensavex.app.data.repository.AuthRepository
import ro.rensavex.app.data.repository.ObservationRepository

/**
 * Salvează acordul de participare la cercetare. La succes, repune în coadă observațiile respinse
 * din lipsa acordului, închide cererea de acord și continuă acțiunea amânată. La eșec, afișează o eroare.
 */
internal suspend fun requestResearchConsent(
    authRepo: AuthRepository,
    obsRepo: ObservationRepository,
    askConsent: MutableState<Boolean>,
    afterConsent: MutableState<(() -> Unit)?>,
    consentError: MutableState<String?>,
    consentBusy: MutableState<Boolean>,
) {
    // The busy flag is cleared only at the end, after either outcome, so the action can be tried
    // again after a failure.
    val consentResult = authRepo.setResearchParticipation(true)
    consentResult.onSuccess {
        // Repune în coadă elementele respinse din lipsa acordului.
        obsRepo.requeueConsentRejected()
        askConsent.value = false
        val resume = afterConsent.value
        // The deferred action runs only after the consent request is closed; when it is null,
        // nothing further happens.
        resume?.invoke()
    }.onFailure {
        consentError.value = "Nu am putut salva acordul. Verifică internetul și încearcă din nou."
    }
    consentBusy.value = false
}
