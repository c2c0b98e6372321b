package ro.rensavex.app.ui.auth

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Primește linkurile de tip rensavex://login. [passwordReset] e ridicat
 * când linkul cere resetarea parolei (parametrul `reset=1`).
 */
object LoginDeepLink {
    /**
     * Compose state, so screens reading it recompose. handle() only raises it and never sets it
     * back to false.
     */
    var passwordReset by mutableStateOf(false)

    /** Întoarce true dacă intenția e un link rensavex://login; pentru
     * `reset=1` marchează și [passwordReset]. */
    fun handle(intent: Intent?): Boolean {
        val data = intent?.data
        // Only the scheme and host are checked. Other links return false and leave the flag
        // untouched.
        return if (data?.scheme == "rensavex" && data.host == "login") {
            if (data.getQueryParameter("reset") == "1") {
                passwordReset = true
            }
            true
        } else {
            false
        }
    }
}
