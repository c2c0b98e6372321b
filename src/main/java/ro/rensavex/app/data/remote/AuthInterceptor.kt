/*
 * Adds a bearer token from TokenManager to each request and clears the stored session when a 401
 * body names a revoked session, an inactive account or an invalid token. Both TokenManager calls
 * block the OkHttp thread with runBlocking.
 */
package ro.rensavex.app.data.remote

import okhttp3.Interceptor
import okhttp3.Response
import ro.rensavex.app.data.local.TokenManager

class AuthInterceptor(private val tokenManager: TokenManager) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = kotlinx.coroutines.runBlocking { tokenManager.getTokenOnce() }
        val request = if (token != null) {
            chain.request().newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .build()
        } else {
            chain.request()
        }
        val response = chain.proceed(request)
        if (response.code == 401 && token != null) {
            // Peeking copies at most 512 bytes, so Retrofit can still read the body; a marker
            // further in is missed.
            val body = runCatching { response.peekBody(512).string() }.getOrDefault("")
            if (body.contains("SESSION_REVOKED") ||
                body.contains("ACCOUNT_NOT_ACTIVE") ||
                body.contains("INVALID_TOKEN")
            ) {
                kotlinx.coroutines.runBlocking { tokenManager.clearSession() }
            }
        }
        return response
    }
}
