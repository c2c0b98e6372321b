package ro.rensavex.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The session store: token, user id, participant code and research consent. */
val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")
