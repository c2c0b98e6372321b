package ro.rensavex.app.data.remote.dto

/**
 * The code typed by the participant; also carries the email codes.
 */
data class PhoneCodeRequest(val code: String)
