package app.tordafen.ui.auth

/** Estado da tela de login/cadastro. */
sealed interface AuthUiState {
    data object Idle : AuthUiState
    data object Loading : AuthUiState
    data object Success : AuthUiState
    data class Error(val message: String) : AuthUiState
    data class Message(val text: String) : AuthUiState
}
