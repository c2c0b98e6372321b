/*
 * Backs the profile screen with Compose state for the newsletter preference, contact consent,
 * email and phone verification, changing the account email, research consent, account deletion and
 * logout. Most actions follow one pattern: check a busy flag and return early if it is set, set
 * it, launch a coroutine in viewModelScope, call an AuthRepository method that returns a Result,
 * map success to state and failure to a Romanian message, then clear the flag. ApiException codes
 * decide which message is shown, through apiCode. verifyBusy is shared by all four verification
 * actions, and emailChangeBusy by requesting and confirming an email change, so within each group
 * only one request runs at a time. init loads the preferences and the profile, and loadProfile
 * reloads the profile after an email change is confirmed.
 */
package ro.rensavex.app.ui.profile

import android.app.Application
import android.content.Context
import android.util.Patterns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import ro.rensavex.app.data.ServiceLocator
import ro.rensavex.app.data.remote.ApiException
import ro.rensavex.app.data.repository.AuthRepository
import ro.rensavex.app.data.repository.ObservationRepository
import ro.rensavex.app.ui.auth.LoginMemory

/**
 * AndroidViewModel provides getApplication(), which LoginMemory, the database and
 * SharedPreferences use below.
 */
class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Both repositories are fetched once from ServiceLocator with the application context, when
     * the ViewModel is constructed.
     */
    private val authRepository: AuthRepository = ServiceLocator.authRepository(application)
    private val observationRepository: ObservationRepository = ServiceLocator.observationRepository(application)

    // Codul pseudonim al contului, expus ca StateFlow pentru UI.
    val pseudonymousCode: StateFlow<String?> = authRepository.pseudonymousCode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Preferința pentru emailuri cu noutăți. Se citește de la server la pornire.
    var updatesOptIn by mutableStateOf<Boolean?>(null)
        private set
    /**
     * Holds both success and error text, because there is no separate ok flag for the newsletter
     * setting.
     */
    var updatesMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Guards only setUpdatesOptIn; loadPreferences does not check it.
     */
    var updatesBusy by mutableStateOf(false)
        private set

    // Acordul de contact: null înseamnă că serverul încă nu a răspuns.
    var contactOptIn by mutableStateOf<Boolean?>(null)
        /**
         * Filled by loadProfile, and replaced by the server's answer after saveContact succeeds.
         */
        private set
    // Canalele pot fi active în același timp.
    var contactViaEmail by mutableStateOf(false)
    /**
     * The UI edits the channel flags and the phone number directly, and saveContact sends them as
     * they are. A successful load or save overwrites them with the server's values.
     */
    var contactViaPhone by mutableStateOf(false)
    /**
     * Empty string rather than null when the server has no number, because of orEmpty().
     */
    var contactPhone by mutableStateOf("")
    /**
     * Always set together with contactMessageOk, which tells the UI whether the text is a
     * confirmation or an error.
     */
    var contactMessage by mutableStateOf<String?>(null)
        private set
    // Statusul confirmării vine de la server.
    var emailVerified by mutableStateOf(false)
        private set
    /**
     * Set from the profile, from the saveContact response, and to true after verifyPhoneCode
     * succeeds.
     */
    var phoneVerified by mutableStateOf(false)
        private set
    /**
     * True after sendPhoneCode succeeds. Cleared when the phone is confirmed, or when a saved
     * contact comes back with an unconfirmed phone.
     */
    var phoneCodeSent by mutableStateOf(false)
        private set
    // Codul primit prin SMS.
    var phoneCode by mutableStateOf("")
    // Codul din emailul de confirmare.
    var emailCode by mutableStateOf("")
    // Crește la fiecare cod trimis prin SMS.
    var phoneCodeRequest by mutableStateOf(0)
        private set
    /**
     * Shared by resendEmail, sendPhoneCode, verifyEmailCode and verifyPhoneCode, so a second
     * verification request is ignored while one is running.
     */
    var verifyBusy by mutableStateOf(false)
        private set
    /**
     * Set by all four verification actions, and cleared by a successful saveContact.
     */
    var verifyMessage by mutableStateOf<String?>(null)
        private set
    var verifyMessageOk by mutableStateOf(false)
        private set

    // Schimbarea emailului: cererea se face cu parola, iar contul trece pe
    // noua adresă abia după confirmarea codului.
    var accountEmail by mutableStateOf<String?>(null)
        private set
    /**
     * Address waiting for confirmation. It is set by requestEmailChange, overwritten from the
     * server on every profile load, and cleared by confirm or cancel.
     */
    var pendingEmail by mutableStateOf<String?>(null)
        private set
    /**
     * Code typed by the user for the email change; confirmEmailChange sends it only if it has six
     * digits.
     */
    var changeCode by mutableStateOf("")
    /**
     * Shared by requestEmailChange and confirmEmailChange; cancelEmailChange does not check it.
     */
    var emailChangeBusy by mutableStateOf(false)
        private set
    var emailChangeMessage by mutableStateOf<String?>(null)
        private set
    var emailChangeOk by mutableStateOf(false)
        private set

    /**
     * Describes the last consent the server returned, not unsaved edits. It is null when there is
     * no consent or no channel.
     */
    var contactSavedSummary by mutableStateOf<String?>(null)
        private set

    var contactMessageOk by mutableStateOf(false)
        private set
    var contactBusy by mutableStateOf(false)
        private set

    // Acordul de participare la cercetare: null până răspunde serverul.
    var researchConsent by mutableStateOf<Boolean?>(null)
        private set
    var researchMessage by mutableStateOf<String?>(null)
        private set
    var researchBusy by mutableStateOf(false)
        private set

    /**
     * Blocks repeated deletion requests while one is in progress.
     */
    var deleteBusy by mutableStateOf(false)
        private set
    /**
     * Has a public setter, so the UI can clear the error itself.
     */
    var deleteError by mutableStateOf<String?>(null)

    /**
     * The two loads start as separate coroutines, so the order in which they finish is not fixed.
     */
    init {
        loadPreferences()
        loadProfile()
    }

    /**
     * On failure updatesOptIn keeps its previous value, which is null at startup, and only the
     * message changes.
     */
    fun loadPreferences() {
        viewModelScope.launch {
            authRepository.getUpdatesOptIn()
                .onSuccess {
                    updatesOptIn = it
                    updatesMessage = null
                }
                .onFailure {
                    updatesMessage = "Nu am putut citi setarea. Verifică internetul și încearcă din nou."
                }
        }
    }

    fun loadProfile() {
        viewModelScope.launch {
            // A failed getProfile is ignored: every field keeps its previous value, and the
            // nullable ones stay null at startup.
            authRepository.getProfile().onSuccess { profile ->
                researchConsent = profile.research_consent
                contactOptIn = profile.contact_opt_in
                contactViaEmail = profile.contact_via_email
                contactViaPhone = profile.contact_via_phone
                contactPhone = profile.contact_phone.orEmpty()
                // Uses contactPhone after orEmpty(), so a missing number reaches summary as "" and
                // shows as plain "telefon".
                contactSavedSummary = summary(
                    profile.contact_opt_in,
                    profile.contact_via_email,
                    profile.contact_via_phone,
                    contactPhone,
                )
                emailVerified = profile.contact_email_verified
                phoneVerified = profile.contact_phone_verified
                // Adresa contului s-a schimbat între timp: o reținem pe cea
                // nouă pentru autopopulare.
                profile.email?.let { serverEmail ->
                    if (accountEmail != null && accountEmail != serverEmail) {
                        LoginMemory.updateEmail(getApplication(), serverEmail)
                        emailChangeOk = true
                        emailChangeMessage = "Adresa contului este acum $serverEmail."
                    }
                }
                // Assigned only after the comparison above, because assigning it first would make
                // the two addresses always equal.
                accountEmail = profile.email
                // Takes the server's value even when it is null, which clears a pending change
                // that was finished elsewhere.
                pendingEmail = profile.pending_email
            }
        }
    }

    /**
     * Returns null for any error that is not an ApiException, so those errors fall into the else
     * branches below.
     */
    private fun apiCode(e: Throwable) = (e as? ApiException)?.code

    fun resendEmail() {
        // A second tap while a request is running does nothing; the flag is cleared only at the
        // end of the coroutine.
        if (verifyBusy) return
        verifyBusy = true
        viewModelScope.launch {
            authRepository.resendContactEmail()
                .onSuccess {
                    verifyMessageOk = true
                    verifyMessage = "Ți-am trimis din nou emailul de confirmare. Verifică și dosarul Spam."
                }
                .onFailure {
                    verifyMessageOk = false
                    verifyMessage = when (apiCode(it)) {
                        "TOO_MANY" -> "Ai cerut deja mai multe emailuri. Încearcă din nou peste o oră."
                        else -> "Nu am putut trimite emailul. Încearcă din nou mai târziu."
                    }
                }
            // Runs after whichever branch handled the result, so the flag is cleared on success
            // and on failure.
            verifyBusy = false
        }
    }

    fun sendPhoneCode() {
        if (verifyBusy) return
        verifyBusy = true
        viewModelScope.launch {
            authRepository.sendPhoneCode()
                .onSuccess {
                    phoneCodeSent = true
                    // Each successful send gives a new value, for example 0 becomes 1, which the
                    // UI can watch to tell a new request from the old one.
                    phoneCodeRequest++   // codul nou poate fi citit automat din SMS
                    verifyMessageOk = true
                    verifyMessage = "Ți-am trimis un cod de 6 cifre prin SMS. E valabil 10 minute. " +
                        "Dacă telefonul te întreabă, permite aplicației să citească mesajul și " +
                        "codul se completează singur."
                }
                .onFailure {
                    verifyMessageOk = false
                    verifyMessage = when (apiCode(it)) {
                        "TOO_MANY" -> "Ai cerut deja 3 coduri în ultima oră. Încearcă din nou mai târziu."
                        "SMS_UNAVAILABLE" -> "Confirmarea prin SMS nu este încă disponibilă. " +
                            "Numărul rămâne salvat, dar neconfirmat."
                        else -> "Nu am putut trimite codul. Verifică internetul și încearcă din nou."
                    }
                }
            verifyBusy = false
        }
    }

    /**
     * Checks the email format and a non-blank password locally first, and makes no network call if
     * either fails. onSent is called only when the server accepts the request.
     */
    fun requestEmailChange(newEmail: String, password: String, onSent: () -> Unit) {
        if (emailChangeBusy) return
        // The trimmed address is both checked and sent.
        val email = newEmail.trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailChangeOk = false
            emailChangeMessage = "Adresa nu pare corectă."
            return
        }
        if (password.isBlank()) {
            emailChangeOk = false
            emailChangeMessage = "Scrie parola actuală."
            return
        }
        emailChangeBusy = true
        // Clears any earlier message, so a stale error does not stay on screen while the request
        // runs.
        emailChangeMessage = null
        viewModelScope.launch {
            authRepository.changeEmail(email, password)
                .onSuccess { sent ->
                    pendingEmail = sent ?: email.lowercase()
                    emailChangeOk = true
                    emailChangeMessage = "Ți-am trimis un email la $pendingEmail. Apasă linkul din el " +
                        "sau scrie aici codul. Până atunci, contul folosește adresa veche."
                    onSent()
                }
                .onFailure {
                    emailChangeOk = false
                    emailChangeMessage = when (apiCode(it)) {
                        "INVALID_EMAIL" -> "Adresa nu pare corectă."
                        "EMAIL_UNAVAILABLE" -> "Această adresă nu poate fi folosită. Alege alta."
                        "TOO_MANY" -> "Ai cerut deja mai multe schimbări. Încearcă din nou peste o oră."
                        "SAME_EMAIL" -> "Aceasta e deja adresa contului."
                        "INVALID_PASSWORD" -> "Parola nu e corectă."
                        else -> "Nu am putut trimite emailul de confirmare. Încearcă din nou mai târziu."
                    }
                }
            emailChangeBusy = false
        }
    }

    fun confirmEmailChange() {
        if (emailChangeBusy) return
        // The regex must match the whole trimmed code: "123456" and " 123456 " pass, while "12345"
        // and "12a456" fail.
        if (!Regex("\\d{6}").matches(changeCode.trim())) {
            emailChangeOk = false
            emailChangeMessage = "Codul are 6 cifre."
            return
        }
        emailChangeBusy = true
        viewModelScope.launch {
            authRepository.verifyEmailChange(changeCode)
                .onSuccess { newEmail ->
                    accountEmail = newEmail
                    pendingEmail = null
                    changeCode = ""
                    emailVerified = true
                    // Autopopularea de la următoarea intrare folosește adresa nouă.
                    LoginMemory.updateEmail(getApplication(), newEmail)
                    emailChangeOk = true
                    emailChangeMessage = "Adresa contului este acum $newEmail. " +
                        "Folosește-o data viitoare când intri în cont."
                    // loadProfile starts its own coroutine, so emailChangeBusy is cleared below
                    // without waiting for the reload.
                    loadProfile() // reîmprospătează statusul confirmării pentru noua adresă
                }
                .onFailure {
                    emailChangeOk = false
                    emailChangeMessage = when (apiCode(it)) {
                        "WRONG_CODE" -> "Codul nu e corect. Verifică emailul și încearcă din nou."
                        "CODE_EXPIRED" -> "Codul a expirat sau ai încercat de prea multe ori. " +
                            "Cere din nou schimbarea."
                        "EMAIL_UNAVAILABLE" -> "Între timp, adresa a devenit indisponibilă. Alege alta."
                        else -> "Nu am putut verifica codul. Verifică internetul și încearcă din nou."
                    }
                }
            emailChangeBusy = false
        }
    }

    /**
     * Changes state only on success; after a failure the pending address and code stay as they
     * were.
     */
    fun cancelEmailChange() {
        viewModelScope.launch {
            authRepository.cancelEmailChange()
                .onSuccess {
                    pendingEmail = null
                    changeCode = ""
                    emailChangeOk = true
                    // If the account address is not known yet, orEmpty() leaves the sentence
                    // without an address.
                    emailChangeMessage = "Am renunțat la schimbare. Contul folosește " +
                        "în continuare ${accountEmail.orEmpty()}."
                }
        }
    }

    fun verifyEmailCode() {
        if (verifyBusy) return
        // Same six-digit check as confirmEmailChange, applied to the code from the confirmation
        // email.
        if (!Regex("\\d{6}").matches(emailCode.trim())) {
            verifyMessageOk = false
            verifyMessage = "Codul are 6 cifre."
            return
        }
        verifyBusy = true
        viewModelScope.launch {
            authRepository.verifyEmailCode(emailCode)
                .onSuccess {
                    emailVerified = true
                    emailCode = ""
                    verifyMessageOk = true
                    verifyMessage = "Adresa de email a fost confirmată."
                }
                .onFailure {
                    verifyMessageOk = false
                    verifyMessage = when (apiCode(it)) {
                        "WRONG_CODE" -> "Codul nu e corect. Verifică emailul și încearcă din nou."
                        "CODE_EXPIRED" -> "Codul a expirat sau ai încercat de prea multe ori. Cere un email nou."
                        else -> "Nu am putut verifica codul. Verifică internetul și încearcă din nou."
                    }
                }
            verifyBusy = false
        }
    }

    /**
     * Works like verifyEmailCode, with the SMS code. On success it also closes the code entry by
     * clearing phoneCodeSent.
     */
    fun verifyPhoneCode() {
        if (verifyBusy) return
        if (!Regex("\\d{6}").matches(phoneCode.trim())) {
            verifyMessageOk = false
            verifyMessage = "Codul are 6 cifre."
            return
        }
        verifyBusy = true
        viewModelScope.launch {
            authRepository.verifyPhoneCode(phoneCode)
                .onSuccess {
                    phoneVerified = true
                    phoneCodeSent = false
                    phoneCode = ""
                    verifyMessageOk = true
                    verifyMessage = "Numărul de telefon a fost confirmat."
                }
                .onFailure {
                    verifyMessageOk = false
                    verifyMessage = when (apiCode(it)) {
                        "WRONG_CODE" -> "Codul nu e corect. Verifică SMS-ul și încearcă din nou."
                        "CODE_EXPIRED" -> "Codul a expirat sau ai încercat de prea multe ori. " +
                            "Cere un cod nou."
                        else -> "Nu am putut verifica codul. Verifică internetul și încearcă din nou."
                    }
                }
            verifyBusy = false
        }
    }

    /**
     * Builds the consent sentence from up to two channels, joined with " și ". For example, true,
     * true, true, "0722" gives "email și telefon (0722)". With a blank number the phone part is
     * "telefon", and if neither channel is on the result is null.
     */
    private fun summary(optIn: Boolean, email: Boolean, phone: Boolean, number: String): String? {
        if (!optIn) return null
        val channels = listOfNotNull(
            "email".takeIf { email },
            "telefon ($number)".takeIf { phone && number.isNotBlank() } ?: "telefon".takeIf { phone },
        )
        if (channels.isEmpty()) return null
        return "Ai acceptat să fii contactat(ă) pe ${channels.joinToString(" și ")}."
    }

    /**
     * The channel and number checks apply only when giving consent. Withdrawing consent (optIn
     * false) skips them and is sent with the current fields.
     */
    fun saveContact(optIn: Boolean) {
        if (contactBusy) return
        if (optIn && !contactViaEmail && !contactViaPhone) {
            contactMessageOk = false
            contactMessage = "Alege cel puțin un mod: email sau telefon."
            return
        }
        if (optIn && contactViaPhone && contactPhone.isBlank()) {
            contactMessageOk = false
            contactMessage = "Scrie numărul de telefon."
            return
        }
        contactBusy = true
        contactMessage = null
        // Dacă exista un număr, mesajul de retragere menționează ștergerea lui.
        val hadPhone = contactPhone.isNotBlank()
        viewModelScope.launch {
            authRepository.setContact(optIn, contactViaEmail, contactViaPhone, contactPhone)
                .onSuccess {
                    // The UI fields are replaced by what the server stored, not by what the user
                    // typed.
                    contactOptIn = it.contact_opt_in
                    contactViaEmail = it.contact_via_email
                    contactViaPhone = it.contact_via_phone
                    contactPhone = it.contact_phone.orEmpty()
                    contactSavedSummary = summary(
                        it.contact_opt_in,
                        it.contact_via_email,
                        it.contact_via_phone,
                        contactPhone,
                    )
                    // Any code already sent belongs to the previous number, so the code area and
                    // the typed code are reset.
                    if (!it.contact_phone_verified) {
                        // Numărul nou nu mai este confirmat (sau a fost
                        // ters): ascundem zona de cod ca sa nu ramana
                        // fluxul de confirmare deschis pe un numar vechi.
                        phoneCodeSent = false
                        phoneCode = ""
                    }
                    emailVerified = it.contact_email_verified
                    phoneVerified = it.contact_phone_verified
                    // Clears verification text left over from before the save, since the
                    // verification status may have changed.
                    verifyMessage = null
                    contactMessageOk = true
                    contactMessage = if (it.contact_opt_in) {
                        "Opțiunile tale au fost salvate. Te anunțăm și te putem contacta doar " +
                            "pentru lămuriri despre rapoartele tale."
                    } else {
                        "Acordul a fost retras. Nu te mai contactăm direct" +
                            if (hadPhone) ", iar numărul de telefon a fost șters." else "."
                    }
                }
                .onFailure {
                    contactMessageOk = false
                    // Only INVALID_PHONE gets its own message; every other failure is reported as
                    // a connection problem.
                    contactMessage = if ((it as? ApiException)?.code == "INVALID_PHONE") {
                        "Numărul nu pare corect. Exemplu: 0722 123 456."
                    } else {
                        "Nu am putut salva. Verifică internetul și încearcă din nou."
                    }
                }
            contactBusy = false
        }
    }

    /**
     * researchConsent takes the value the server returns, not the requested one.
     */
    fun setResearch(participate: Boolean) {
        if (researchBusy) return
        researchBusy = true
        viewModelScope.launch {
            authRepository.setResearchParticipation(participate)
                .onSuccess {
                    researchConsent = it
                    researchMessage = if (it) {
                        "Participi la cercetare. Poți trimite rapoarte."
                    } else {
                        "Te-ai retras din cercetare. Nu mai poți trimite rapoarte " +
                            "până nu reiei participarea."
                    }
                    // La reactivarea acordului, rapoartele respinse pentru lipsa
                    // acordului sunt puse din nou la trimis.
                    if (it) observationRepository.requeueConsentRejected()
                }
                .onFailure {
                    researchMessage = "Nu am putut salva. Verifică internetul și încearcă din nou."
                }
            researchBusy = false
        }
    }

    // Numărul rapoartelor încă netrimise.
    suspend fun unsentCount(): Int =
        ServiceLocator.database(getApplication()).observationDraftDao().countUnsent()

    // Șterge contul pe server; datele locale sunt golite în timpul ștergerii.
    fun deleteAccount(password: String, onDeleted: () -> Unit) {
        // A blank password returns silently, without setting deleteError.
        if (deleteBusy || password.isBlank()) return
        deleteBusy = true
        deleteError = null
        viewModelScope.launch {
            val db = ServiceLocator.database(getApplication())
            // The block passed to the repository clears all Room tables on the IO dispatcher,
            // because Room does not allow clearAllTables on the main thread. It then empties the
            // "report_draft" preferences and the saved login.
            authRepository.deleteAccount(password) {
                withContext(kotlinx.coroutines.Dispatchers.IO) { db.clearAllTables() }
                getApplication<Application>()
                    .getSharedPreferences("report_draft", Context.MODE_PRIVATE)
                    .edit().clear().apply()
                // Contul dispare, autopopularea lui nu are rost.
                LoginMemory.clear(getApplication())
            }.onSuccess {
                // onDeleted is called only on success. On failure the user stays on the screen and
                // sees deleteError.
                onDeleted()
            }.onFailure {
                deleteError = if ((it as? ApiException)?.code == "INVALID_PASSWORD") {
                    "Parola nu e corectă."
                } else {
                    "Nu am putut șterge contul. Verifică internetul și încearcă din nou."
                }
            }
            deleteBusy = false
        }
    }

    /**
     * Guarded by updatesBusy. The stored value comes from the server's answer, not from the
     * argument.
     */
    fun setUpdatesOptIn(on: Boolean) {
        if (updatesBusy) return
        updatesBusy = true
        viewModelScope.launch {
            authRepository.setUpdatesOptIn(on)
                .onSuccess {
                    updatesOptIn = it
                    updatesMessage = if (it) {
                        "Te-ai abonat la noutăți."
                    } else {
                        "Te-ai dezabonat. Nu vei mai primi emailuri cu noutăți."
                    }
                }
                .onFailure {
                    updatesMessage = "Nu am putut salva. Verifică internetul și încearcă din nou."
                }
            updatesBusy = false
        }
    }

    /**
     * Has no busy guard, and onLoggedOut runs after logout() returns without checking its result.
     */
    fun logout(onLoggedOut: () -> Unit) {
        viewModelScope.launch {
            authRepository.logout()
            onLoggedOut()
        }
    }
}
