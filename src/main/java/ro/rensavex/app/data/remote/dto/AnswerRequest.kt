/*
 * Wraps one answer text string, with no other fields.
 */
package ro.rensavex.app.data.remote.dto

data class AnswerRequest(val answer_text: String)
