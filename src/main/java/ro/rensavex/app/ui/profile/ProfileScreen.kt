/*
 * Builds the profile screen as one scrolling column of cards that read and write state held by a
 * ProfileViewModel. The cards cover the participant code, the updates email preference, changing
 * the account email, contact consent with email and SMS confirmation, research participation, a
 * problem-report link, logout and account deletion. The profile is reloaded on every resume, and
 * again every five seconds while an email confirmation is still outstanding. Each card reads model
 * fields directly and calls model methods on taps, while its dialogs keep their own remembered
 * open flags and typed passwords. Several cards decide which contact channels are saved by
 * searching the saved summary text for "email" or "telefon".
 */
package ro.rensavex.app.ui.profile

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ro.rensavex.app.BuildConfig
import ro.rensavex.app.ui.components.CheckCard
import ro.rensavex.app.ui.components.PrimaryButton
import ro.rensavex.app.ui.components.SectionCard
import ro.rensavex.app.ui.components.SecondaryButton
import ro.rensavex.app.ui.theme.Deep
import ro.rensavex.app.ui.theme.TerrainSoft
import ro.rensavex.app.ui.theme.WarmInk

/**
 * Profil: codul pseudonim, preferințele, contactul, participarea la cercetare și contul.
 */
@Composable
fun ProfileScreen(
    onLoggedOut: () -> Unit,
    model: ProfileViewModel = viewModel(),
) {
    // pseudonymousCode is collected as Compose state, so the card and the problem-report link
    // recompose when it changes; null means the code is not known on this phone.
    val code by model.pseudonymousCode.collectAsState()

    // Reîncarcă profilul la fiecare revenire pe ecran.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.loadProfile() }

    // Cât timp așteptăm confirmarea unei adrese de email, reîncărcăm profilul periodic,
    // ca starea confirmării să se actualizeze singură.
    val waiting = model.pendingEmail != null ||
        (model.contactOptIn == true &&
            model.contactSavedSummary?.contains("email") == true && !model.emailVerified)
    // Keying on waiting makes Compose cancel the running loop and start a new one whenever waiting
    // flips. Because waiting is a captured val, the loop either runs until that cancellation or
    // exits at once when false. Example: setting pendingEmail makes waiting true, so the profile
    // reloads at 5 s, 10 s and so on; once a reload clears pendingEmail and the email is verified,
    // waiting turns false and the loop stops.
    LaunchedEffect(waiting) {
        while (waiting) {
            // The delay comes before the first load, so the loop does not repeat the load that
            // ON_RESUME has just made.
            delay(5_000)
            model.loadProfile()
        }
    }
    // verticalScroll is applied before padding, so the 24 dp padding scrolls with the content
    // instead of staying fixed around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text("Profil", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(20.dp))

        // The participant code card shows a fallback sentence when the code is null instead of
        // hiding the card.
        SectionCard {
            Text(
                "Codul tău de participant",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                // Null când codul nu e cunoscut pe acest telefon.
                code ?: "Necunoscut pe acest telefon (apare doar la înregistrarea inițială)",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Acest cod te identifică, în locul numelui sau al emailului, în orice material " +
                    "public sau de cercetare.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(16.dp))

        SectionCard {
            Text(
                "Noutăți despre aplicație",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            // Copying the value into a local gives one stable value for both the null check and
            // the checked argument. Null means the preference could not be read, so a retry button
            // replaces the checkbox.
            val updates = model.updatesOptIn
            if (updates != null) {
                CheckCard(
                    "Vreau să primesc pe email noutăți (de ex. versiuni noi)",
                    checked = updates,
                    onCheckedChange = { model.setUpdatesOptIn(it) },
                )
            } else {
                // Starea nu s-a putut citi: oferim reîncărcarea.
                SecondaryButton(
                    text = "Încearcă din nou",
                    onClick = { model.loadPreferences() },
                )
            }
            // The updates message is shown under either branch, so a failure text from the model
            // stays visible next to the retry button.
            model.updatesMessage?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "Separat de participarea la cercetare. Emailul nu e folosit în alt scop.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(16.dp))

        // Adresa de cont; schimbarea ei cere și parola.
        EmailCard(model)

        Spacer(Modifier.height(16.dp))

        // Unde te poate contacta echipa când are o întrebare despre raportul tău.
        ContactCard(model)

        Spacer(Modifier.height(16.dp))

        // Participarea la cercetare, cu retragere confirmată.
        ResearchCard(model)

        Spacer(Modifier.height(16.dp))

        // Contextul (versiunea, versiunea de Android, modelul, codul pseudonim) se completează
        // singur pe pagina web.
        val uriHandler = LocalUriHandler.current
        // The problem-report link is built from the collected code, so it leaves out the code
        // parameter whenever the code is unknown.
        SecondaryButton(
            text = "Contactează echipa",
            onClick = { openProblemReport(code, uriHandler) },
        )

        Spacer(Modifier.height(12.dp))

        // Dacă pe telefon au rămas rapoarte netrimise, cerem confirmare înainte de ieșire.
        val pendingExit = remember { mutableStateOf<Int?>(null) }
        // The scope is tied to this composition, so a logout flow still running when the screen
        // leaves is cancelled along with it.
        val scope = rememberCoroutineScope()
        SecondaryButton(
            text = "Ieși din cont",
            onClick = {
                scope.launch {
                    // profileLogoutFlow is a suspend call that gets two callbacks. It either
                    // finishes with onLoggedOut or passes the number of unsent reports to
                    // onStranded, and storing that number in pendingExit opens the dialog below.
                    profileLogoutFlow(
                        model = model,
                        onLoggedOut = onLoggedOut,
                        onStranded = { pendingExit.value = it },
                    )
                }
            },
        )

        // The dialog exists only while pendingExit holds a count, so every close path sets it back
        // to null. For example, a count of 1 gives the singular sentence and a count of 3 gives "3
        // rapoarte ...". Confirming calls model.logout directly, so the unsent-report check is not
        // run a second time.
        pendingExit.value?.let { stranded ->
            AlertDialog(
                onDismissRequest = { pendingExit.value = null },
                title = { Text("Ieși fără rapoarte trimise?") },
                text = {
                    Text(
                        (if (stranded == 1) "Un raport de pe acest telefon nu a plecat încă"
                         else "$stranded rapoarte de pe acest telefon nu au plecat încă") +
                        ". Dacă ieși, se trimit când intri din nou în același cont. Dacă pe " +
                        "telefon intră alt cont, se șterg.",
                    )
                },
                confirmButton = {
                    TextButton(onClick = { pendingExit.value = null; model.logout(onLoggedOut) }) {
                        Text("Ieși oricum")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingExit.value = null }) { Text("Anulează") }
                },
            )
        }

        Spacer(Modifier.height(12.dp))

        // Deletion is a separate composable with its own dialog state. After a successful deletion
        // it calls the same onLoggedOut as logout.
        DeleteAccountButton(model = model, onLoggedOut = onLoggedOut)

        Spacer(Modifier.height(16.dp))

        // Versiunea aplicației ca text secundar, la subsolul ecranului.
        Text(
            "Observator Slănic · versiunea ${BuildConfig.VERSION_NAME.replace("-beta", " beta")}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Escapează un parametru pentru URL. */
private fun encodeParam(value: String): String =
    URLEncoder.encode(value, "UTF-8")

/**
 * Deschide în browser pagina de raportare a unei probleme pe site, cu datele despre
 * aplicație, telefon și codul pseudonim deja completate ca parametri de interogare.
 */
private fun openProblemReport(pseudonymousCode: String?, uriHandler: UriHandler) {
    // Each query value goes through encodeParam, so spaces, parentheses and non-ASCII characters
    // cannot break the query string.
    val url = buildString {
        append("https://project-site.example/problema.html")
        // URLEncoder uses form encoding, so spaces become "+". For example, "0.10-beta (9)" is
        // sent as "0.10-beta+%289%29".
        append("?v=").append(encodeParam("${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"))
        // Build fields are platform strings, so the elvis turns a missing release into an empty
        // parameter rather than the text "null".
        append("&a=").append(encodeParam(Build.VERSION.RELEASE ?: ""))
        // Manufacturer and model are joined with one space, which form encoding sends as "+". If
        // both are missing, the parameter is just that "+".
        append("&m=").append(encodeParam("${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: ""}"))
        // The c parameter is added only when the code is known, so the page receives no empty
        // code.
        if (pseudonymousCode != null) append("&c=").append(encodeParam(pseudonymousCode))
    }
    // Any exception from openUri, for example when no app can handle the link, is dropped, so the
    // tap does nothing instead of crashing the screen.
    runCatching { uriHandler.openUri(url) }
}

/**
 * Contactarea participantului pentru lămuriri: pe email și/sau telefon, cu acord separat.
 */
@Composable
private fun ContactCard(model: ProfileViewModel) {
    // Contact consent uses three optedIn states: null shows a retry button, false shows the
    // consent button, and true also offers withdrawal. The channel checkboxes and the phone field
    // edit model fields that saveContact later sends.
    SectionCard {
        Text(
            "Contact pentru lămuriri",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Uneori specialiștii au nevoie de o precizare despre un raport (de ex. locul " +
                "exact). Îți pun întrebarea în aplicație și primești o notificare pe " +
                "telefon. Dacă vrei, te anunță și pe email sau prin SMS, iar la nevoie te " +
                "pot contacta direct:",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))

        // Reading contactOptIn once keeps the button label, the retry branch and the withdrawal
        // section consistent within one composition.
        val optedIn = model.contactOptIn

        // Rezumatul contactului salvat.
        model.contactSavedSummary?.let { summary ->
            FeedbackNote(text = summary, ok = true)
            Spacer(Modifier.height(10.dp))
        }

        // Acordul nu s-a putut citi: oferim reîncărcarea.
        if (optedIn == null) {
            // Retry reloads the whole profile rather than the preferences, because contact consent
            // is read as part of the profile.
            SecondaryButton(text = "Încearcă din nou", onClick = { model.loadProfile() })
        } else {
            CheckCard(
                label = "Pe email",
                checked = model.contactViaEmail,
                onCheckedChange = { model.contactViaEmail = it },
            )
            Spacer(Modifier.height(8.dp))
            CheckCard(
                label = "Pe telefon (apel sau SMS)",
                checked = model.contactViaPhone,
                onCheckedChange = { model.contactViaPhone = it },
            )
            // The phone field is shown only while the phone channel is checked. Unchecking it
            // hides the field, but contactPhone keeps its text.
            if (model.contactViaPhone) {
                Spacer(Modifier.height(8.dp))
                // An edit that would make the number longer than 20 characters is rejected as a
                // whole, so pasting a longer string leaves the old value unchanged.
                OutlinedTextField(
                    value = model.contactPhone,
                    onValueChange = { if (it.length <= 20) model.contactPhone = it },
                    label = { Text("Număr de telefon") },
                    placeholder = { Text("0712345678 sau +40712345678") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
            }

            Spacer(Modifier.height(10.dp))
            // Verification is placed above the save button and depends on the saved summary, not
            // on the checkboxes. A channel that is ticked but not yet saved therefore shows no
            // confirmation controls.
            ContactVerification(model)

            // Both the first consent and later edits call saveContact(optIn = true); only the
            // label depends on optedIn. Withdrawal goes through the dialog below with optIn =
            // false.
            PrimaryButton(
                text = if (optedIn) "Salvează modificările" else "Sunt de acord să fiu contactat(ă)",
                onClick = { model.saveContact(optIn = true) },
                loading = model.contactBusy,
            )
            // The contact message appears under the save button for both consent and withdrawal,
            // colored by contactMessageOk.
            model.contactMessage?.let {
                Spacer(Modifier.height(8.dp))
                FeedbackNote(text = it, ok = model.contactMessageOk)
                Spacer(Modifier.height(4.dp))
            }

            // The withdraw option exists only after consent. Its dialog flag is remembered inside
            // this branch, so it is dropped and reset when optedIn becomes false.
            if (optedIn) {
                val showRetractDialog = remember { mutableStateOf(false) }
                SecondaryButton(
                    text = "Retrage acordul",
                    onClick = { showRetractDialog.value = true },
                )

                // The phone-deletion clause depends on the current checkbox, not on what was
                // saved, so it follows whatever the user has ticked.
                if (showRetractDialog.value) {
                    AlertDialog(
                        onDismissRequest = { showRetractDialog.value = false },
                        title = { Text("Retragi acordul de contact?") },
                        text = {
                            Text(
                                "Echipa de cercetare nu te va mai putea contacta direct" +
                                    (if (model.contactViaPhone) ", iar numărul de telefon se șterge" else "") +
                                    ". Întrebările despre rapoarte le vei primi în continuare în aplicație.",
                            )
                        },
                        confirmButton = {
                            TextButton(onClick = {
                                showRetractDialog.value = false
                                model.saveContact(optIn = false)
                            }) { Text("Retrage") }
                        },
                        dismissButton = {
                            TextButton(onClick = { showRetractDialog.value = false }) { Text("Anulează") }
                        },
                    )
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        Text(
            "Opțional și separat de participarea la cercetare. Te contactăm doar de pe adresa " +
                "și numărul proiectului, doar pentru lămuriri. Emailul sau SMS-ul de anunț " +
                "nu conține întrebarea, doar te trimite în aplicație. Numărul se păstrează " +
                "separat și se șterge când retragi acordul.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Confirmarea canalelor de contact salvate: cod din email pentru adresă, cod prin SMS
 * pentru telefon.
 */
@Composable
private fun ContactVerification(model: ProfileViewModel) {
    // Doar pentru canalele salvate cu acord.
    val emailChannelSaved = model.contactOptIn == true &&
        model.contactSavedSummary?.contains("email") == true
    // A channel counts as saved only when consent is true and the summary text names it. For
    // example, a summary containing both "email" and "telefon" shows both confirmation blocks.
    val phoneChannelSaved = model.contactOptIn == true &&
        model.contactSavedSummary?.contains("telefon") == true
    // If neither channel is saved, nothing is drawn, not even the verification message.
    if (!emailChannelSaved && !phoneChannelSaved) return

    // spacedBy spaces the status lines, fields and buttons evenly without explicit spacers.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (emailChannelSaved) {
            // Once the email is verified, only the status line remains. The code field and buttons
            // disappear after a successful verification or a profile reload.
            if (model.emailVerified) {
                StatusLine(text = "Email confirmat", ok = true)
            } else {
                StatusLine(
                    text = "Email neconfirmat: apasă linkul din emailul „Confirmă adresa” " +
                        "sau scrie aici codul din el.",
                    ok = false,
                )
                // The field accepts only digits and at most six of them. Any edit that breaks
                // either rule is rejected whole, so pasting "12 34" leaves the field unchanged.
                OutlinedTextField(
                    value = model.emailCode,
                    onValueChange = { v -> if (v.length <= 6 && v.all(Char::isDigit)) model.emailCode = v },
                    label = { Text("Codul din email") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                PrimaryButton(
                    text = "Confirmă adresa",
                    onClick = { model.verifyEmailCode() },
                    loading = model.verifyBusy,
                )
                // Resending is disabled while a verification request is busy. verifyBusy is shared
                // by email and phone actions, so one busy request disables the other's buttons
                // too.
                TextButton(
                    onClick = { model.resendEmail() },
                    enabled = !model.verifyBusy,
                ) { Text("Trimite din nou emailul") }
            }
        }

        // Phone confirmation has two stages: request an SMS, then enter the code. The SMS listener
        // is enabled only after a code has been sent, and when it reads a code it fills phoneCode
        // and verifies at once.
        if (phoneChannelSaved) {
            if (model.phoneVerified) {
                StatusLine(text = "Telefon confirmat", ok = true)
            } else {
                StatusLine(text = "Telefon neconfirmat: confirmă-l cu un cod primit prin SMS.", ok = false)

                // Codul din SMS se preia automat și se verifică pe loc.
                SmsCodeListener(
                    enabled = model.phoneCodeSent,
                    request = model.phoneCodeRequest,
                ) { code -> model.phoneCode = code; model.verifyPhoneCode() }

                // Until phoneCodeSent is true, only the send button is shown. After that, the code
                // field, confirm button and resend link take its place.
                if (!model.phoneCodeSent) {
                    SecondaryButton(
                        text = if (model.verifyBusy) "Se trimite…" else "Trimite-mi codul prin SMS",
                        onClick = { model.sendPhoneCode() },
                    )
                } else {
                    OutlinedTextField(
                        value = model.phoneCode,
                        onValueChange = { v -> if (v.length <= 6 && v.all(Char::isDigit)) model.phoneCode = v },
                        label = { Text("Codul din SMS") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    PrimaryButton(
                        text = "Confirmă numărul",
                        onClick = { model.verifyPhoneCode() },
                        loading = model.verifyBusy,
                    )
                    // Resending calls the same sendPhoneCode as the first request.
                    TextButton(
                        onClick = { model.sendPhoneCode() },
                        enabled = !model.verifyBusy,
                    ) { Text("Trimite din nou codul") }
                }
            }
        }

        // One message slot serves both channels, so the latest email or phone result replaces any
        // earlier one.
        model.verifyMessage?.let {
            FeedbackNote(text = it, ok = model.verifyMessageOk)
        }
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * A compact status row with an icon and text. Both are tinted Deep when ok and WarmInk otherwise.
 * The icon has no content description because the text already says the same thing.
 */
@Composable
private fun StatusLine(text: String, ok: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = if (ok) Icons.Filled.CheckCircle else Icons.Filled.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (ok) Deep else WarmInk,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = if (ok) Deep else WarmInk,
        )
    }
}

/**
 * Nota de feedback din formulare: icon și fundal de confirmare sau de eroare.
 */
@Composable
private fun FeedbackNote(text: String, ok: Boolean) {
    // Success notes use the theme's soft terrain background with Deep content; errors use the
    // Material error container pair, so the text stays readable on its background.
    val container = if (ok) TerrainSoft else MaterialTheme.colorScheme.errorContainer
    val content = if (ok) Deep else MaterialTheme.colorScheme.onErrorContainer
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(container)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (ok) Icons.Filled.CheckCircle else Icons.Filled.ErrorOutline,
            contentDescription = null,
            tint = content,
        )
        Spacer(Modifier.width(10.dp))
        Text(text = text, style = MaterialTheme.typography.bodyMedium, color = content)
    }
}

/**
 * The email card has three modes chosen in order: a pending change waiting for its code, the open
 * change form, or a single button that opens the form. The form's typed values live only in this
 * composable's remembered state.
 */
@Composable
private fun EmailCard(model: ProfileViewModel) {
    // These values survive recomposition but not leaving the screen, so a half-typed change and
    // its password are lost on navigation.
    val showChange = remember { mutableStateOf(false) }
    val newEmail = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    SectionCard {
        Text(
            "Adresa de email",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(4.dp))
        // A dash stands in while the account email is unknown, for example before the profile has
        // loaded.
        Text(
            text = model.accountEmail ?: "—",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "Cu ea intri în cont și îți poți reseta parola.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Starea confirmării se arată când adresa e confirmată sau e salvată și pentru contact.
        val contactCarriesIt = model.contactOptIn == true && model.contactSavedSummary?.contains("email") == true
        // The status line appears for a known address that is either confirmed or saved as a
        // contact channel. For example, an unverified address with no contact consent shows no
        // status, while the same address saved for contact shows the "unconfirmed" hint.
        if (model.accountEmail != null && (model.emailVerified || contactCarriesIt)) {
            Spacer(Modifier.height(8.dp))
            if (model.emailVerified) {
                StatusLine(text = "Adresă confirmată", ok = true)
            } else {
                StatusLine(
                    text = "Adresă neconfirmată: apasă linkul din emailul „Confirmă adresa” " +
                        "sau scrie codul mai jos, la „Contact pentru lămuriri”.",
                    ok = false,
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // A pending change is checked first, so its code entry replaces the form and the button
        // even if showChange is still true.
        when {
            // O schimbare de adresă în așteptarea confirmării cu codul primit.
            model.pendingEmail != null -> {
                StatusLine(text = "Schimbare în așteptare: ${model.pendingEmail} (neconfirmată)", ok = false)
                Spacer(Modifier.height(8.dp))
                // The six-digit code field rejects any edit with a non-digit or a seventh
                // character, like the other code fields.
                OutlinedTextField(
                    value = model.changeCode,
                    onValueChange = { v -> if (v.length <= 6 && v.all(Char::isDigit)) model.changeCode = v },
                    label = { Text("Cod (6 cifre)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                Spacer(Modifier.height(8.dp))
                PrimaryButton(
                    text = "Confirmă adresa nouă",
                    onClick = { model.confirmEmailChange() },
                    loading = model.emailChangeBusy,
                )
                // Cancelling is left to the model. The pending branch stays until pendingEmail
                // becomes null.
                TextButton(onClick = { model.cancelEmailChange() }) {
                    Text("Anulează schimbarea")
                }
            }
            showChange.value -> {
                // Unlike the code fields, an over-long address is cut to 254 characters rather
                // than rejected.
                OutlinedTextField(
                    value = newEmail.value,
                    onValueChange = { newEmail.value = it.take(254) },
                    label = { Text("Adresa nouă") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text("Parola actuală (confirmare)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                Spacer(Modifier.height(10.dp))
                // The callback passed to requestEmailChange closes the form and clears both fields
                // when the model runs it. Otherwise the typed address and password stay for
                // another try.
                PrimaryButton(
                    text = "Trimite emailul de confirmare",
                    onClick = {
                        model.requestEmailChange(newEmail.value, password.value) {
                            showChange.value = false
                            newEmail.value = ""
                            password.value = ""
                        }
                    },
                    loading = model.emailChangeBusy,
                )
                // Giving up clears the password but keeps the typed address, so reopening the form
                // shows it again.
                TextButton(onClick = { showChange.value = false; password.value = "" }) {
                    Text("Renunță")
                }
            }
            else -> {
                SecondaryButton(
                    text = "Schimbă adresa de email",
                    onClick = { showChange.value = true },
                )
            }
        }

        // The change message shows below whichever mode is active, colored by emailChangeOk.
        model.emailChangeMessage?.let {
            Spacer(Modifier.height(8.dp))
            FeedbackNote(text = it, ok = model.emailChangeOk)
        }
    }
}

/**
 * The research card shows whether the user takes part and lets them join with one tap, while
 * leaving requires a confirmation dialog. If the consent state is unknown, the whole composable
 * returns before drawing anything.
 */
@Composable
private fun ResearchCard(model: ProfileViewModel) {
    // Null: starea nu s-a putut citi; cardul nu se afișează.
    val participating = model.researchConsent ?: return
    // The confirmation flag is remembered after the early return, so it only exists while the
    // consent state is known.
    val confirming = remember { mutableStateOf(false) }

    SectionCard {
        Text(
            "Participarea la cercetare",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            if (participating) {
                "Participi la cercetare: rapoartele tale sunt analizate de specialiști, " +
                    "sub codul de participant."
            } else {
                "Nu participi la cercetare, deci nu poți trimite rapoarte. Rapoartele trimise " +
                    "înainte rămân în studiu."
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))
        // Leaving only opens the dialog, while joining calls setResearch directly and shows
        // progress on the button.
        if (participating) {
            SecondaryButton(
                text = "Mă retrag din cercetare",
                onClick = { confirming.value = true },
            )
        } else {
            PrimaryButton(
                text = "Particip la cercetare",
                onClick = { model.setResearch(participate = true) },
                loading = model.researchBusy,
            )
        }
        // The research message shows under either button, so a failed join or leave is reported in
        // the card.
        model.researchMessage?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    // The dialog sits outside SectionCard because AlertDialog opens in its own window, so where it
    // appears in the tree does not change where it is drawn.
    if (confirming.value) {
        AlertDialog(
            onDismissRequest = { confirming.value = false },
            title = { Text("Să ieși din cercetare?") },
            text = {
                Text(
                    "Rapoartele trimise înainte rămân în studiu. După ieșire nu mai poți trimite " +
                        "rapoarte: vor fi respinse la poartă.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirming.value = false
                    model.setResearch(participate = false)
                }) { Text("Iese din cercetare") }
            },
            dismissButton = {
                TextButton(onClick = { confirming.value = false }) { Text("Renunță") }
            },
        )
    }
}

/**
 * Ștergerea definitivă a contului, confirmată cu parola. Codul pseudonim se afișează ca
 * participantul să-l poată nota înainte de ștergere.
 */
@Composable
private fun DeleteAccountButton(model: ProfileViewModel, onLoggedOut: () -> Unit) {
    // The dialog flag and password are local. Every close path resets both, so the password is
    // never shown again when the dialog reopens.
    val showDialog = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    // The code is collected here as well, so the dialog can show it for the user to note before
    // deletion.
    val code = model.pseudonymousCode.collectAsState().value

    // Opening the dialog clears any earlier deletion error, so a new attempt starts without an old
    // message.
    TextButton(
        onClick = { showDialog.value = true; model.deleteError = null },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Șterge definitiv contul", color = MaterialTheme.colorScheme.error)
    }

    if (showDialog.value) {
        // While deleteBusy is true, tapping outside or pressing back does nothing, so the dialog
        // stays open until the request finishes.
        AlertDialog(
            onDismissRequest = { if (!model.deleteBusy) { showDialog.value = false; password.value = "" } },
            title = { Text("Ștergi definitiv contul?") },
            text = {
                Column {
                    // The code sentence is added only when the code is known. Otherwise the
                    // warning ends after the sentence about unsent reports.
                    Text(
                        "Se șterg emailul, parola, numărul de telefon și acordurile tale. " +
                            "Nu te mai poți loga cu acest cont. Rapoartele trimise rămân " +
                            "în studiu, legate doar de codul de participant, fără nume " +
                            "sau email. Rapoartele netrimise încă de pe acest telefon se pierd." +
                            (if (code != null)
                                "\n\nCodul tău de participant este $code. Notează-l: cu el poți " +
                                    "cere și după ștergere, din pagina „Contactează echipa”, ștergerea " +
                                    "unei fotografii sau a unei descrieri."
                            else ""),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        label = { Text("Parola actuală (confirmare)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                    // The deletion error is shown under the password field, so a wrong password
                    // can be retyped without reopening the dialog.
                    model.deleteError?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = password.value.isNotBlank() && !model.deleteBusy,
                    onClick = {
                        model.deleteAccount(password.value) {
                            // This runs only when the model invokes the callback. It closes the
                            // dialog and clears the password before handing control to
                            // onLoggedOut.
                            showDialog.value = false
                            password.value = ""
                            onLoggedOut()
                        }
                    },
                ) {
                    // The label switches to a deleting text while busy; the button is also
                    // disabled by its enabled condition until the password is not blank and no
                    // request is running.
                    Text(
                        if (model.deleteBusy) "Se șterge…" else "Șterge definitiv",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !model.deleteBusy,
                    onClick = { showDialog.value = false; password.value = "" },
                ) { Text("Renunță") }
            },
        )
    }
}
