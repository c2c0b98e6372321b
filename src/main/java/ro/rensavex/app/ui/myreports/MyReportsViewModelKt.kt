@file:JvmName("MyReportsViewModelKt")

package ro.rensavex.app.ui.myreports

import ro.rensavex.app.data.local.entity.ObservationDraftEntity

fun ObservationDraftEntity.displayStatusLabel(): String {
    // A participant label, when present, overrides the sync-state wording.
    participantStatusLabel?.let { return it }
    return when (syncState) {
        "RECEIVED", "PROCESSED" -> "Trimisă"
        "DRAFT", "QUEUED" -> "Salvată pe telefon, se trimite când ai semnal"
        "UPLOADING" -> "Se trimite…"
        "SYNC_ERROR" ->
            when {
                // Checked before the retryable flag, so the consent message wins.
                syncErrorCode == "RESEARCH_CONSENT_REQUIRED" ->
                    "Netrimisă: nu participi la cercetare (vezi Profil)"
                // A null syncRetryable falls through to the retry message.
                syncRetryable == false -> "Nu a putut fi trimisă"
                else -> "Nu s-a trimis încă, se reîncearcă"
            }
        else -> syncState
    }
}
