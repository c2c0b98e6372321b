/*
 * Holds one pending email string, which may be null.
 */
package ro.rensavex.app.data.remote.dto

data class EmailChangeResponse(val pending_email: String?)
