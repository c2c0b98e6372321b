/*
 * Pairs a code with the human-readable label shown for it.
 */
package ro.rensavex.app.data

data class CodeLabel(
    val code: String,
    val label: String,
)
