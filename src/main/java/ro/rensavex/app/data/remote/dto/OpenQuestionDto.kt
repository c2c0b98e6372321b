/*
 * Holds one open question: its id, its text and when it was asked.
 */
package ro.rensavex.app.data.remote.dto

data class OpenQuestionDto(
    val question_id: String,
    val question_text: String,
    val asked_at: String,
)
