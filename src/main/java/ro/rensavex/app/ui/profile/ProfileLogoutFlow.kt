package ro.rensavex.app.ui.profile

/**
 * Ieșirea din cont: dacă pe telefon au rămas rapoarte netrimise, cere întâi confirmarea
 * ([onStranded] primește numărul lor); altfel iese direct.
 */
suspend fun profileLogoutFlow(
    model: ProfileViewModel,
    onLoggedOut: () -> Unit,
    onStranded: (Int) -> Unit,
) {
    val stranded = model.unsentCount()
    if (stranded > 0) onStranded(stranded) else model.logout(onLoggedOut)
}
