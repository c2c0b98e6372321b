/*
 * Keeps the login session and research settings in a preferences DataStore: token, user id,
 * pseudonymous code and consent flag. Flows emit each value as the store changes, while the
 * suspend methods read one snapshot or write through edit. Tokens are saved through
 * TokenCipher.encrypt and read through readToken, which accepts encrypted or plaintext values;
 * getTokenOnce also rewrites a plaintext token in encrypted form.
 */
package ro.rensavex.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class TokenManager(private val context: Context) {

    companion object {
        private val TOKEN_KEY = stringPreferencesKey("jwt_token")
        private val USER_ID_KEY = stringPreferencesKey("user_id")
        private val PSEUDONYM_KEY = stringPreferencesKey("pseudonymous_participant_code")
        private val RESEARCH_KEY = booleanPreferencesKey("research_consent")
    }

    val tokenFlow: Flow<String?> = context.authDataStore.data.map { prefs ->
        prefs[TOKEN_KEY]?.let { readToken(it) }
    }

    /**
     * False when no token is stored or when the value read is null or blank.
     */
    val isLoggedInFlow: Flow<Boolean> = tokenFlow.map { !it.isNullOrBlank() }

    val pseudonymousCodeFlow: Flow<String?> = context.authDataStore.data.map { prefs ->
        prefs[PSEUDONYM_KEY]
    }

    val researchConsentFlow: Flow<Boolean?> = context.authDataStore.data.map { prefs ->
        prefs[RESEARCH_KEY]
    }

    /**
     * Reads the stored token, handling both the encrypted format and a
     * plaintext value.
     */
    private fun readToken(stored: String): String? {
        return if (TokenCipher.isEncrypted(stored)) {
            TokenCipher.decrypt(stored)
        } else {
            stored // plaintext value is returned as is
        }
    }

    suspend fun getTokenOnce(): String? {
        // Returns null at once when no token key exists, so no rewrite is tried.
        val raw = context.authDataStore.data.first()[TOKEN_KEY] ?: return null
        val token = readToken(raw)
        // Upgrade a plaintext token to the encrypted format; failures are ignored.
        if (token != null && !TokenCipher.isEncrypted(raw)) {
            // runCatching means a failed rewrite still lets the caller get the token read above.
            runCatching {
                context.authDataStore.edit { prefs ->
                    prefs[TOKEN_KEY] = TokenCipher.encrypt(token)
                }
            }
        }
        return token
    }

    suspend fun getUserIdOnce(): String? {
        return context.authDataStore.data.first()[USER_ID_KEY]
    }

    suspend fun saveResearchConsent(on: Boolean) {
        context.authDataStore.edit { prefs -> prefs[RESEARCH_KEY] = on }
    }

    suspend fun savePseudonymousCode(code: String) {
        context.authDataStore.edit { prefs -> prefs[PSEUDONYM_KEY] = code }
    }

    suspend fun saveSession(userId: String, token: String, pseudonymousCode: String?) {
        context.authDataStore.edit { prefs ->
            prefs[TOKEN_KEY] = TokenCipher.encrypt(token)
            prefs[USER_ID_KEY] = userId
            // A null code leaves any earlier saved code in place instead of removing it.
            if (pseudonymousCode != null) prefs[PSEUDONYM_KEY] = pseudonymousCode
        }
    }

    suspend fun clearSession() {
        // Removes every key, so research consent and the pseudonymous code are cleared along with
        // the token and user id.
        context.authDataStore.edit { it.clear() }
    }
}
