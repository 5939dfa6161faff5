/*
 * Shows the biometric-unlock toggle and keeps it in step with both the shared MutableState and the
 * biometric_enabled key in the tordafen_prefs file. Turning it on does not change the value
 * directly: it launches a BiometricPrompt and writes true only after authentication succeeds,
 * while turning it off writes false at once. When biometricAvailable is false, the toggle is
 * disabled and its subtitle says the feature is unavailable.
 */
package app.tordafen.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

internal class SettingsBiometricRow(
    private val biometricAvailable: Boolean,
    private val context: Context,
    private val biometricEnabled: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        SettingsToggle(
            icon = Icons.Default.Fingerprint,
            title = "Desbloqueio biométrico",
            subtitle = if (biometricAvailable) "Exigir impressão digital ou rosto para abrir o app" else "Não disponível neste dispositivo",
            checked = biometricEnabled.value,
            enabled = biometricAvailable,
            onCheckedChange = { given ->
                if (given) {
                    // Enabling requires a successful biometric check first
                    val fragmentActivity = context as? FragmentActivity
                    // The prompt needs a FragmentActivity, so with any other context, turning the
                    // toggle on does nothing and the switch stays off, because the state is never
                    // changed.
                    if (fragmentActivity != null) {
                        val prompt = BiometricPrompt(
                            fragmentActivity,
                            ContextCompat.getMainExecutor(context),
                            object : BiometricPrompt.AuthenticationCallback() {
                                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                                    biometricEnabled.value = true
                                    context
                                        .getSharedPreferences("tordafen_prefs", Context.MODE_PRIVATE)
                                        .edit().putBoolean("biometric_enabled", true).apply()
                                }
                                // This fires for a rejected attempt while the prompt stays open,
                                // so it only shows a toast and leaves the setting off; errors and
                                // cancellation use the callback's empty defaults and change
                                // nothing.
                                override fun onAuthenticationFailed() {
                                    Toast.makeText(context, "Falha na autenticação", Toast.LENGTH_SHORT).show()
                                }
                            }
                        )
                        val info = BiometricPrompt.PromptInfo.Builder()
                            .setTitle("Ativar biometria")
                            .setSubtitle("Confirme sua identidade")
                            .setNegativeButtonText("Cancelar")
                            .build()
                        prompt.authenticate(info)
                    }
                } else {
                    // Turning the toggle off needs no check, so the state and the stored flag are
                    // cleared together.
                    biometricEnabled.value = false
                    context.getSharedPreferences("tordafen_prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("biometric_enabled", false).apply()
                }
            },
        )
    }
}
