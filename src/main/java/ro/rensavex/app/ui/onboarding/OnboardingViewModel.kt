package ro.rensavex.app.ui.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

/**
 * Onboarding state.
 * Age, app terms and privacy notice are one-way confirmations.
 * Research consent is separate and can be changed either way.
 */
class OnboardingViewModel : ViewModel() {

    /**
     * Private setters mean these flags change only through the methods below.
     */
    var ageConfirmed18Plus by mutableStateOf(false)
        private set

    var appTermsAccepted by mutableStateOf(false)
        private set

    var privacyNoticeAcknowledged by mutableStateOf(false)
        private set

    var researchParticipationConsent by mutableStateOf(false)
        private set

    /**
     * With no reset method, these three flags stay true once set.
     */
    fun confirmAge18Plus() {
        ageConfirmed18Plus = true
    }

    fun acceptAppTerms() {
        appTermsAccepted = true
    }

    fun acknowledgePrivacyNotice() {
        privacyNoticeAcknowledged = true
    }

    /**
     * Consent can go back to false, so withdrawing uses this same call.
     */
    fun updateResearchParticipationConsent(consent: Boolean) {
        researchParticipationConsent = consent
    }
}
