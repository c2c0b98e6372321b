package ro.rensavex.app.ui.navigation

/** Identificatorii ecranelor din navigare. Fiecare ecran are propriul identificator. */
object NavRoutes {
    // Flux autentificare / introducere
    const val WELCOME = "welcome"
    /**
     * Each value must stay distinct, since two screens sharing one string could not be told apart.
     */
    const val AGE_GATE = "age_gate"
    const val PRIVACY_INFO = "privacy_info"
    const val REGISTER = "register"
    const val LOGIN = "login"
    // Consimțământ participare cercetare
    const val RESEARCH_CONSENT = "research_consent"
    // Introducere în proiect
    const val PROJECT_INTRO = "project_intro"
    // Fluxul de raportare
    const val REPORT_PHOTOS = "report_photos"
    const val REPORT_CAMERA = "report_camera"
    const val REPORT_LOCATION = "report_location"
    const val REPORT_CATEGORY = "report_category"
    const val REPORT_IMPORTANCE = "report_importance"
    const val REPORT_DESCRIPTION = "report_description"
    const val REPORT_TIME = "report_time"
    const val REPORT_MAP = "report_map"
    const val REPORT_EVOLUTION = "report_evolution"
    const val REPORT_REVIEW = "report_review"
    // „Semnalele mele”
    const val MY_REPORTS = "my_reports"
    // Ecrane provizorii
    const val MAP_PLACEHOLDER = "map_placeholder"
    const val MONITORING_PLACEHOLDER = "monitoring_placeholder"
    // Ecranul principal
    const val HOME_DASHBOARD = "home_dashboard"
    // Profilul meu
    const val PROFILE = "profile"
}
