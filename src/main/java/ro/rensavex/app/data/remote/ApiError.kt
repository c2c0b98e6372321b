/*
 * Turns a Retrofit HttpException into an ApiException, using the JSON body's error field as code,
 * else "HTTP_" plus the status.
 */
package ro.rensavex.app.data.remote

import com.google.gson.Gson
import retrofit2.HttpException

fun HttpException.toApiException(): ApiException {
    val body = response()?.errorBody()?.string()
    val code = try {
        if (!body.isNullOrBlank()) Gson().fromJson(body, ApiErrorBody::class.java)?.error else null
    } catch (_: Exception) { null }
    return ApiException(code ?: "HTTP_${code()}", code())
}
