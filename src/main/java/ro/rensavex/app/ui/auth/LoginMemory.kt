package ro.rensavex.app.ui.auth

import android.content.Context
import android.content.SharedPreferences

/**
 * Ce a bifat utilizatorul la login („Ține-mă minte"), ca câmpul email să se
 * completeze singur la următoarea pornire a aplicației.
 *
 * Parola nu se memorează aici.
 */
object LoginMemory {

    private const val PREFS = "login_memory"
    private const val REMEMBER = "remember"
    private const val EMAIL = "email"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Implicit bifat. */
    fun remember(context: Context): Boolean = prefs(context).getBoolean(REMEMBER, true)

    /**
     * An unchecked box hides a stored email as well, returning "".
     */
    fun savedEmail(context: Context): String =
        if (remember(context)) prefs(context).getString(EMAIL, "").orEmpty() else ""

    /** Login reușit: reține (sau șterge) nota conform bifei, cu emailul din câmp. */
    fun onLoggedIn(context: Context, remember: Boolean, email: String) {
        // The first apply is Kotlin's scope function on the editor. The final apply() writes the
        // changes asynchronously.
        prefs(context).edit()
            .putBoolean(REMEMBER, remember)
            .apply { if (remember) putString(EMAIL, email) else remove(EMAIL) }
            .apply()
    }

    /**
     * Actualizează emailul memorat, doar dacă bifa e activă și există deja un
     * email reținut.
     */
    fun updateEmail(context: Context, email: String) {
        // The contains check means this never stores an email that a login did not save first.
        if (remember(context) && prefs(context).contains(EMAIL)) {
            prefs(context).edit().putString(EMAIL, email).apply()
        }
    }

    /** Șterge tot ce s-a reținut: atât [REMEMBER], cât și [EMAIL]. */
    fun clear(context: Context) {
        // After clearing, remember() falls back to its default of true.
        prefs(context).edit().clear().apply()
    }
}
