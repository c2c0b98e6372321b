/*
 * Holds a single preference flag, updates_opt_in, which has no default and must be given.
 */
package ro.rensavex.app.data.remote.dto

data class PreferencesDto(
    val updates_opt_in: Boolean,
)
