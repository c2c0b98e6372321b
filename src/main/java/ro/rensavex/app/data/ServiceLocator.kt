/*
 * Lazily builds and caches one shared token manager, API client, database and two repositories.
 * Each getter uses double-checked locking: a lock-free read of a volatile field, then a second
 * check inside synchronized before building. Repositories fetch their dependencies through the
 * other getters, so asking for one first also creates what it needs. Once an instance exists, the
 * Context passed on later calls is ignored.
 */
package ro.rensavex.app.data

import android.content.Context
import ro.rensavex.app.data.local.AppDatabase
import ro.rensavex.app.data.local.TokenManager
import ro.rensavex.app.data.remote.ApiService
import ro.rensavex.app.data.remote.RetrofitClient
import ro.rensavex.app.data.repository.AuthRepository
import ro.rensavex.app.data.repository.ObservationRepository

object ServiceLocator {
    /**
     * Volatile makes a value assigned inside the lock visible to lock-free readers on other
     * threads.
     */
    @Volatile
    private var tokenManager: TokenManager? = null

    @Volatile
    private var apiService: ApiService? = null

    @Volatile
    private var database: AppDatabase? = null

    @Volatile
    private var authRepository: AuthRepository? = null

    @Volatile
    private var observationRepository: ObservationRepository? = null

    fun tokenManager(context: Context): TokenManager = tokenManager ?: synchronized(this) {
        // Keeping the application context avoids holding on to a passed-in Activity.
        tokenManager ?: TokenManager(context.applicationContext).also { tokenManager = it }
    }

    fun apiService(context: Context): ApiService = apiService ?: synchronized(this) {
        // The nested getter re-enters the same monitor, which JVM locks allow without deadlocking.
        apiService ?: RetrofitClient.create(tokenManager(context)).also { apiService = it }
    }

    fun database(context: Context): AppDatabase = database ?: synchronized(this) {
        database ?: AppDatabase.getInstance(context).also { database = it }
    }

    fun authRepository(context: Context): AuthRepository = authRepository ?: synchronized(this) {
        authRepository ?: AuthRepository(apiService(context), tokenManager(context)).also { authRepository = it }
    }

    fun observationRepository(context: Context): ObservationRepository =
        observationRepository ?: synchronized(this) {
            observationRepository ?: ObservationRepository(
                context.applicationContext,
                apiService(context),
                database(context),
            ).also { observationRepository = it }
        }
}
