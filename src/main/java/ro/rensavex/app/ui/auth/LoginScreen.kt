/*
 * Renders the sign-in form and drives login through AuthViewModel. Email, password and the
 * remember-me choice live in local Compose state, and the email and checkbox start from
 * LoginMemory. The submit button sends the trimmed email and the password to model.login. The
 * screen then reacts to the model's state flow: Loading shows a spinner and a note, Error shows
 * its message, and Success runs the post-login steps in the LaunchedEffect before calling
 * onLoggedIn.
 */
package ro.rensavex.app.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ro.rensavex.app.ui.components.AppScreen
import ro.rensavex.app.ui.components.CheckCard
import ro.rensavex.app.ui.components.ErrorNote
import ro.rensavex.app.ui.components.InfoNote
import ro.rensavex.app.ui.components.PrimaryButton
import ro.rensavex.app.ui.components.SecondaryButton
import ro.rensavex.app.ui.theme.Deep
import ro.rensavex.app.ui.theme.WarmInk

/**
 * Navigation goes back to the caller through onLoggedIn and onBack. model defaults to the
 * ViewModel scoped to the current owner, so it is not recreated on recomposition.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, onBack: () -> Unit, model: AuthViewModel = viewModel()) {
    val context = LocalContext.current
    // remember reads LoginMemory only on first composition, so later recompositions keep the
    // user's edits instead of reloading the saved email.
    var email by remember { mutableStateOf(LoginMemory.savedEmail(context)) }
    var password by remember { mutableStateOf("") }
    var rememberMe by remember { mutableStateOf(LoginMemory.remember(context)) }
    val uriHandler = LocalUriHandler.current
    // collectAsState turns the model's state flow into Compose state, so each emitted AuthUiState
    // recomposes the screen and restarts the effect below.
    val state by model.state.collectAsState()
    // This scope is bound to the composition, so a pending password pick is cancelled if the
    // screen leaves.
    val scope = rememberCoroutineScope()

    // Keyed on state, this block runs again each time the state changes but acts only on Success.
    // The memory and save steps are called before onLoggedIn, so they happen before the caller
    // navigates away.
    LaunchedEffect(state) {
        if (state is AuthUiState.Success) {
            LoginMemory.onLoggedIn(context, rememberMe, email.trim())
            // Oferim salvarea parolei in managerul de parole doar daca utilizatorul a bifat
            // „Tine-ma minte pe acest telefon".
            if (rememberMe) PasswordSaver.offerToSave(context, email.trim(), password)
            // Mesajul despre parola schimbata nu mai trebuie aratat.
            LoginDeepLink.passwordReset = false
            onLoggedIn()
        }
    }
    // Recomputed on every recomposition. For example, a well-formed email with a password of only
    // spaces gives false, which disables the button.
    val canSubmit = isValidEmail(email) && password.isNotBlank()

    AppScreen(
        title = "Intră în cont",
        description = "Scrie adresa de email și parola cu care ți-ai făcut contul.",
        onBack = onBack,
        bottomBar = {
            PrimaryButton(
                text = "Intră în cont",
                onClick = { model.login(email.trim(), password) },
                enabled = canSubmit,
                loading = state is AuthUiState.Loading,
            )
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SecondaryButton(
                    text = "Folosește o parolă salvată",
                    onClick = {
                        scope.launch {
                            // A null result leaves the typed fields unchanged; otherwise both
                            // fields are replaced by the picked pair.
                            PasswordSaver.pick(context)?.let { (e, p) ->
                                email = e; password = p
                            }
                        }
                    },
                )
                // Dupa resetarea parolei, aratam ca se poate intra cu parola noua.
                if (LoginDeepLink.passwordReset) {
                    InfoNote("Parola a fost schimbată. Intră în cont cu adresa de email și parola nouă.")
                }
                EmailField(email, { email = it })
                PasswordField(password, { password = it }, "Parola")
                CheckCard(
                    label = "Ține-mă minte pe acest telefon",
                    checked = rememberMe,
                    onCheckedChange = { rememberMe = it },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Lock, null, modifier = Modifier.size(20.dp), tint = Deep)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Rămâi conectat 30 de zile pe acest telefon.",
                        color = Deep,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                Text(
                    "Cu „Ține-mă minte”, emailul se completează singur, iar parola se poate salva în managerul de parole al telefonului.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Deschidem pagina de resetare a parolei.
                OutlinedButton(
                    onClick = { runCatching { uriHandler.openUri("https://auth-server.example/reset") } },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = WarmInk),
                    border = BorderStroke(1.5.dp, WarmInk),
                ) { Text("Am uitat parola") }
                // The explicit cast is needed because state is a delegated property, which Kotlin
                // cannot smart-cast.
                if (state is AuthUiState.Error) ErrorNote((state as AuthUiState.Error).message)
                // Shown alongside the button's loading indicator, so a slow first connection is
                // explained to the user.
                if (state is AuthUiState.Loading) {
                    InfoNote("Se conectează la server. Prima conectare poate dura până la un minut.")
                }
            }
        },
    )
}
