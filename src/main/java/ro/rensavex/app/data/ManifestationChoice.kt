/*
 * One selectable answer, optionally with a follow-up question and its own coded options.
 */
package ro.rensavex.app.data

data class ManifestationChoice(
    val code: String,
    val label: String,
    val hint: String? = null,
    val subQuestion: String? = null,
    val options: List<CodeLabel> = emptyList(),
    val shortLabel: String = label,
) {
    /**
     * Depends on options alone, so a subQuestion with no options yields false.
     */
    val hasSubQuestion: Boolean get() = options.isNotEmpty()
}
