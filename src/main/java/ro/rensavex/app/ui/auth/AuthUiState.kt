package ro.rensavex.app.ui.auth

/** Starea comună a ecranelor de creare cont și de intrare în cont. */
sealed interface AuthUiState {
    data object Idle : AuthUiState
    data object Loading : AuthUiState
    data object Success : AuthUiState
    data class Error(val message: String) : AuthUiState
}
