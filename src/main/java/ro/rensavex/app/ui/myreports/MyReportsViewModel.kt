/*
 * Backs a screen that lists the user's own observation reports, holds a map of questions from the
 * server and lets the user answer them. Reports stream from the repository, while questions are
 * loaded by refresh() and replaced after each successful answer. The sending flow lets only one
 * answer go out at a time, and failures surface through answerError. displayStatusLabel turns a
 * report's state into a Romanian label.
 */
package ro.rensavex.app.ui.myreports

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ro.rensavex.app.data.ServiceLocator
import ro.rensavex.app.data.SyncState
import ro.rensavex.app.data.local.entity.ObservationDraftEntity
import ro.rensavex.app.data.notify.QuestionNotifier
import ro.rensavex.app.data.remote.dto.OpenQuestionDto
import ro.rensavex.app.data.repository.ObservationRepository

class MyReportsViewModel(application: Application) : AndroidViewModel(application) {
    private val observationRepository: ObservationRepository =
        ServiceLocator.observationRepository(application)

    /**
     * WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last collector
     * leaves, so a brief gap does not restart it. The value is an empty list until the first
     * emission.
     */
    val reports: StateFlow<List<ObservationDraftEntity>> = observationRepository.observeMyReports()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _questions = MutableStateFlow<Map<String, OpenQuestionDto>>(emptyMap())
    val questions: StateFlow<Map<String, OpenQuestionDto>> = _questions.asStateFlow()

    private val _sending = MutableStateFlow<String?>(null)
    /**
     * Holds the id of the question being sent, or null when idle.
     */
    val sending: StateFlow<String?> = _sending.asStateFlow()

    private val _answerError = MutableStateFlow<String?>(null)
    val answerError: StateFlow<String?> = _answerError.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            // A null result leaves the questions unchanged and skips markSeen, but the profile
            // fetch below still runs.
            observationRepository.refreshStatusesFromServer()?.let { map ->
                _questions.value = map
                QuestionNotifier.markSeen(getApplication(), map.values.map { it.question_id })
            }
            ServiceLocator.authRepository(getApplication()).getProfile()
        }
    }

    fun answer(questionId: String, text: String) {
        // Blank text, or a call made while another answer is in flight, is ignored.
        if (text.isBlank() || _sending.value != null) return
        viewModelScope.launch {
            _sending.value = questionId
            _answerError.value = null
            try {
                observationRepository.answerQuestion(questionId, text)
                // Drop the answered question locally before reloading from the server
                _questions.value = _questions.value.filterValues { it.question_id != questionId }
                // If this refresh returns null, the locally filtered map stays, so the answered
                // question remains hidden.
                observationRepository.refreshStatusesFromServer()?.let { _questions.value = it }
            } catch (_: Exception) {
                _answerError.value =
                    "Răspunsul nu s-a trimis. Verifică legătura la internet și încearcă din nou."
            } finally {
                _sending.value = null
            }
        }
    }
}

fun ObservationDraftEntity.displayStatusLabel(): String {
    // A participant label, when present, overrides every sync state.
    participantStatusLabel?.let { return it }
    return when (syncState) {
        SyncState.RECEIVED, SyncState.PROCESSED -> "Trimisă"
        SyncState.DRAFT, SyncState.QUEUED -> "Salvată pe telefon, se trimite când ai semnal"
        SyncState.UPLOADING -> "Se trimite…"
        SyncState.SYNC_ERROR ->
            when {
                syncErrorCode == "RESEARCH_CONSENT_REQUIRED" ->
                    "Netrimisă: nu participi la cercetare (vezi Profil)"
                syncRetryable == false -> "Nu a putut fi trimisă"
                else -> "Nu s-a trimis încă, se reîncearcă"
            }
        else -> syncState
    }
}
