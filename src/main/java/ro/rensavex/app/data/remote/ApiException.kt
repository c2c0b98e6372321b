/*
 * Carries a server error code and HTTP status; message defaults to the code.
 */
package ro.rensavex.app.data.remote

class ApiException(val code: String, val httpStatus: Int, message: String? = null) : Exception(message ?: code)
