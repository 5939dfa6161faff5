/*
 * Drives the sign-up, sign-in and password-reset screens through one StateFlow of AuthUiState.
 * Each action first checks its input synchronously, then sets Loading, then launches the
 * TordaFenApi call in viewModelScope. On success, register and login pass the returned token,
 * email and display name to AuthStore before emitting Success. Their failures go through
 * parseError, which turns exception text into a Portuguese message. forgotPassword ends in a
 * Message either way, and reset puts the flow back to Idle.
 */
package app.tordafen.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.tordafen.data.api.ForgotPasswordDto
import app.tordafen.data.api.LoginDto
import app.tordafen.data.api.RegisterDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TordaFenApi
import app.tordafen.data.auth.AuthStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(app: Application) : AndroidViewModel(app) {

    private val store = AuthStore.get(app)
    private val api: TordaFenApi = RetrofitClient.api(app)

    private val _state = MutableStateFlow<AuthUiState>(AuthUiState.Idle)
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    fun register(email: String, password: String, name: String, phone: String = "") {
        // validate has already set the Error state when it returns false, so returning here leaves
        // that message showing.
        if (!validate(email, password, name)) return
        _state.value = AuthUiState.Loading
        // Keep only digits; numbers shorter than 10 digits are dropped
        val phoneClean = phone.replace(Regex("\\D"), "").takeIf { it.length >= 10 }
        // After the digit filter in the comment above, "(11) 98765-4321" becomes "11987654321",
        // which has 11 digits and is kept. "555-1234" becomes "5551234", which has 7 digits, so
        // phone is sent as null.
        viewModelScope.launch {
            runCatching {
                api.register(RegisterDto(
                    email    = email.trim().lowercase(),
                    password = password,
                    displayName = name.trim(),
                    phone    = phoneClean
                ))
            }.onSuccess { res ->
                store.save(res.token, res.user.email, res.user.displayName)
                _state.value = AuthUiState.Success
            }.onFailure { e ->
                _state.value = AuthUiState.Error(parseError(e))
            }
        }
    }

    fun login(email: String, password: String) {
        // Login only rejects blank fields and skips the format checks that register runs, so a
        // malformed email still reaches the server.
        if (email.isBlank() || password.isBlank()) {
            _state.value = AuthUiState.Error("Preencha email e senha.")
            return
        }
        _state.value = AuthUiState.Loading
        viewModelScope.launch {
            runCatching {
                api.login(LoginDto(email.trim().lowercase(), password))
            }.onSuccess { res ->
                store.save(res.token, res.user.email, res.user.displayName)
                _state.value = AuthUiState.Success
            }.onFailure { e ->
                _state.value = AuthUiState.Error(parseError(e))
            }
        }
    }

    fun forgotPassword(email: String) {
        if (email.isBlank() || !email.contains("@")) {
            _state.value = AuthUiState.Error("Digite seu email primeiro.")
            return
        }
        _state.value = AuthUiState.Loading
        viewModelScope.launch {
            // Both outcomes produce a Message rather than an Error. The failure text does not say
            // whether the address is registered.
            runCatching { api.forgotPassword(ForgotPasswordDto(email.trim().lowercase())) }
                .onSuccess { _state.value = AuthUiState.Message("Email enviado! Verifique sua caixa de entrada.") }
                .onFailure { _state.value = AuthUiState.Message("Se esse email existir, você receberá o link de redefinição.") }
        }
    }

    fun reset() { _state.value = AuthUiState.Idle }

    private fun validate(email: String, password: String, name: String): Boolean {
        if (name.isBlank())                  { _state.value = AuthUiState.Error("Nome é obrigatório."); return false }
        // The checks run in order and the first failure wins, so a blank name with a short
        // password reports only the name.
        if (!email.contains("@") || !email.contains(".")) { _state.value = AuthUiState.Error("Email inválido."); return false }
        if (password.length < 8)             { _state.value = AuthUiState.Error("Senha precisa de ao menos 8 caracteres."); return false }
        return true
    }

    private fun parseError(e: Throwable): String {
        // A throwable with no message maps to the generic text.
        val msg = e.message ?: return "Erro desconhecido."
        return when {
            // The checks match substrings of the message, and the first match wins: any message
            // containing "401" counts as bad credentials. Unmatched text is cut to 120 characters.
            msg.contains("401") || msg.contains("Unauthorized") -> "Email ou senha incorretos."
            msg.contains("409") || msg.contains("Conflict")     -> "Esse email já tem cadastro. Faça login."
            msg.contains("Failed to connect")                   -> "Sem conexão com o servidor. Tenta de novo."
            msg.contains("Unable to resolve")                   -> "Sem conexão com o servidor. Tenta de novo."
            else                                                -> msg.take(120)
        }
    }
}
