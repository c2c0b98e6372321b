package ro.rensavex.app.data.local

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.rensavex.app.data.ServiceLocator

/**
 * Remembers which account the reports saved on this phone belong to. Unsent reports wait for the
 * same account to sign in again; when another account signs in, they and their photos are deleted.
 */
object LocalDataOwner {
    private const val PREFS = "local_data_owner"
    private const val KEY_OWNER = "owner_user_id"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    suspend fun onSignedIn(context: Context, userId: String) = withContext(Dispatchers.IO) {
        val owner = prefs(context).getString(KEY_OWNER, null)
        if (owner != null && owner != userId) {
            val db = ServiceLocator.database(context)
            val photos = db.evidenceDraftDao().allLocalPaths()
            db.clearAllTables()
            photos.forEach { runCatching { File(it).delete() } }
        }
        prefs(context).edit().putString(KEY_OWNER, userId).commit()
    }

    /** False while signed out or while the local reports belong to another account. */
    suspend fun mayUpload(context: Context): Boolean {
        val userId = ServiceLocator.tokenManager(context).getUserIdOnce() ?: return false
        val owner = prefs(context).getString(KEY_OWNER, null)
        return owner == null || owner == userId
    }
}
