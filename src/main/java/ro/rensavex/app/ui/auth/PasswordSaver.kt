package ro.rensavex.app.ui.auth

import android.content.Context
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential

/**
 * Puntea spre gestionarea de parole a sistemului prin Credential Manager.
 */
object PasswordSaver {

    /** Deschide fereastra sistemului cu conturile cu parolă salvate.
     * Anulare sau eroare → null. */
    suspend fun pick(context: Context): Pair<String, String>? = try {
        val manager = CredentialManager.create(context)
        // Returns the id as the email. A non-password credential also gives null.
        val result = manager.getCredential(context, GetCredentialRequest(listOf(GetPasswordOption())))
        (result.credential as? PasswordCredential)?.let { it.id to it.password }
    } catch (_: Throwable) {
        null
    }

    /** Oferă sistemului spre salvare credențialele date. */
    suspend fun offerToSave(context: Context, email: String, password: String) {
        // Every failure is swallowed, so the caller cannot tell whether the credentials were
        // saved.
        try {
            CredentialManager.create(context).createCredential(
                context,
                CreatePasswordRequest(id = email, password = password),
            )
        } catch (_: Throwable) {
            // Respins (dezactivat, anulat, indisponibil): se ignoră.
        }
    }
}
