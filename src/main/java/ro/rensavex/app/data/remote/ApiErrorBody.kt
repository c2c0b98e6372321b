/*
 * Gson target for error bodies; error stays null when absent.
 */
package ro.rensavex.app.data.remote

data class ApiErrorBody(val error: String? = null)
