/*
 * Builds the ApiService from an OkHttp client with AuthInterceptor ahead of logging, fixed
 * timeouts, Gson conversion and the build-configured base URL.
 */
package ro.rensavex.app.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ro.rensavex.app.BuildConfig
import ro.rensavex.app.data.local.TokenManager

object RetrofitClient {

    fun create(tokenManager: TokenManager): ApiService {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // Level NONE logs nothing, so this interceptor passes requests through unchanged.
            level = HttpLoggingInterceptor.Level.NONE
        }

        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(tokenManager))
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        // Retrofit rejects a base URL with a path that lacks a trailing slash; adding one lets a
        // base ending in "v" become "v/", so api/v1/taxonomy resolves under it instead of
        // replacing "v".
        val baseUrl = BuildConfig.API_BASE_URL.let { if (it.endsWith("/")) it else "$it/" }

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
