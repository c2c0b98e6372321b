package ro.rensavex.app.data.remote.dto

/**
 * Carries either an existing site id or an inline new-site draft.
 */
data class SiteRef(
    val existing_site_id: String? = null,
    val new_site: NewSiteRef? = null,
)
