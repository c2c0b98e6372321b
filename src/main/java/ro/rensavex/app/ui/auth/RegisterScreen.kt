/*
 * Registration screen that keeps the email, password and two optional email choices in local
 * state, and sends them with the four consents supplied by the caller to AuthViewModel.register
 * when the button is pressed. It observes the model's state flow: Loading shows the button spinner
 * and a connection note, Error shows the server message, and Success first offers to save the
 * password and then calls onRegistered.
 */
package ro.rensavex.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ro.rensavex.app.ui.components.AppScreen
import ro.rensavex.app.ui.components.CheckCard
import ro.rensavex.app.ui.components.ErrorNote
import ro.rensavex.app.ui.components.InfoNote
import ro.rensavex.app.ui.components.PrimaryButton

/**
 * The four consent flags are never shown or changed here; they are forwarded unchanged to
 * register.
 */
@Composable
fun RegisterScreen(
    ageConfirmed18Plus: Boolean, termsAccepted: Boolean, privacyNoticeAcknowledged: Boolean, researchParticipationConsent: Boolean,
    onRegistered: () -> Unit, onBack: () -> Unit,
    model: AuthViewModel = viewModel(),
) {
    // Held with remember, so the typed values survive recomposition but start empty again each
    // time the screen enters composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var newsletter by remember { mutableStateOf(false) }
    var contactViaEmail by remember { mutableStateOf(false) }
    val state by model.state.collectAsState()
    // Oferă salvarea parolei abia după ce serverul confirmă crearea contului.
    val ctx = LocalContext.current
    // Keyed on state, so the block runs again on every state change. The email is trimmed exactly
    // as in the register call, so the saved credential matches the account that was created.
    LaunchedEffect(state) {
        if (state is AuthUiState.Success) {
            PasswordSaver.offerToSave(ctx, email.trim(), password)
            onRegistered()
        }
    }
    // A password of exactly 8 characters, such as "abc12345", enables the button; 7 characters
    // keep it disabled whatever the email.
    val canSubmit = isValidEmail(email) && password.length >= 8

    AppScreen(
        title = "Fă-ți un cont",
        description = "Ai nevoie doar de o adresă de email și de o parolă. Adresa nu apare în datele de cercetare.",
        onBack = onBack,
        bottomBar = {
            PrimaryButton(
                text = "Creează cont",
                enabled = canSubmit,
                loading = state is AuthUiState.Loading,
                onClick = {
                    model.register(
                        email = email.trim(), password = password,
                        ageConfirmed18Plus = ageConfirmed18Plus, appTermsAccepted = termsAccepted,
                        privacyNoticeAcknowledged = privacyNoticeAcknowledged,
                        researchParticipationConsent = researchParticipationConsent,
                        updatesOptIn = newsletter, contactViaEmail = contactViaEmail,
                    )
                },
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            EmailField(email) { email = it }
            PasswordField(
                password, { password = it }, label = "Parolă (minim 8 caractere)", minLength = 8,
            )

            CheckCard(
                label = "Vreau să primesc pe email noutăți despre aplicație (de ex. versiuni noi). Opțional, mă pot dezabona oricând din Profil.",
                checked = newsletter, onCheckedChange = { newsletter = it },
            )
            CheckCard(
                label = "Echipa mă poate anunța și contacta pe email pentru lămuriri despre rapoartele mele (de ex. locul exact). Opțional, separat de cercetare; se retrage oricând din Profil.",
                checked = contactViaEmail, onCheckedChange = { contactViaEmail = it },
            )
            // The confirmation note appears only while the contact choice is ticked.
            if (contactViaEmail) {
                InfoNote("După creare îți trimitem un email cu un link și un cod, ca să confirmi adresa. Telefonul îl poți adăuga oricând din Profil.")
            }

            // state is a delegated property, so Kotlin cannot smart-cast it after the is check;
            // the explicit cast is needed to read message.
            if (state is AuthUiState.Error) ErrorNote((state as AuthUiState.Error).message)
            if (state is AuthUiState.Loading) {
                InfoNote("Se conectează la server. Prima conectare poate dura până la un minut.")
            }
        }
    }
}
