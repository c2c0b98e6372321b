/*
 * Carries a single non-null site type string and nothing else.
 */
package ro.rensavex.app.data.remote.dto

data class NewSiteRef(
    val site_type: String
)
