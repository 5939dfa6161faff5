/*
 * Walks the user through the three system grants that switch on blocking: the VPN, the
 * accessibility service and device admin. Each step's done state comes from the system itself, not
 * from anything the wizard stores. The VPN state comes from a flow the service exposes. The other
 * two are re-read whenever the lifecycle state changes, so leaving for a settings screen and
 * coming back updates them. The grants themselves run through callbacks passed in by the caller,
 * and each step card shows either a check mark or the button that calls its callback.
 */
package app.tordafen.ui.onboarding

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.service.BlockerAccessibilityService
import app.tordafen.service.BlockerVpnService
import app.tordafen.service.TordaFenDeviceAdminReceiver
import app.tordafen.ui.theme.ink
import app.tordafen.ui.theme.money
import app.tordafen.ui.theme.muted
import app.tordafen.ui.theme.paper

/**
 * The three grants that turn the protection on, each done by the activity. The wizard stays open
 * while a grant runs, and reads each state again when the activity comes back to the front.
 */
@Composable
fun OnboardingWizardScreen(
    onBack: () -> Unit,
    onGrantVpn: () -> Unit,
    onGrantAccessibility: () -> Unit,
    onGrantDeviceAdmin: () -> Unit,
) {
    val context = LocalContext.current
    // Collected as state, so the VPN step and the counter recompose as soon as the service's
    // running flag changes.
    val vpnOn by BlockerVpnService.running.collectAsState()
    // Watching the lifecycle state is what re-triggers the checks below, for example when the
    // screen goes back to RESUMED after the user returns from system settings.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // Keyed on the lifecycle state, so the settings lookup runs again on each lifecycle change
    // instead of only once.
    val accessibilityOn = remember(lifecycleState) { accessibilityEnabled(context) }
    // Asks DevicePolicyManager whether this app's admin receiver is active; like the accessibility
    // check, it is re-read on each lifecycle change.
    val adminOn = remember(lifecycleState) {
        context.getSystemService(DevicePolicyManager::class.java)
            .isAdminActive(ComponentName(context, TordaFenDeviceAdminReceiver::class.java))
    }

    Column(
        modifier = Modifier.fillMaxSize().background(paper).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar", tint = muted)
        }
        Text("Ative sua proteção", color = ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            "${listOf(vpnOn, accessibilityOn, adminOn).count { it }} de 3 passos concluídos",
            color = muted,
            fontSize = 14.sp,
        )
        OnboardingStep(
            1, "Bloqueio de sites (VPN)",
            "Filtra os sites de apostas no celular inteiro. Nenhum dado sai do aparelho.",
            "ATIVAR VPN", vpnOn, onGrantVpn,
        )
        OnboardingStep(
            2, "Bloqueio de apps (acessibilidade)",
            "Fecha apps de apostas e páginas de apostas abertas no navegador.",
            "ABRIR ACESSIBILIDADE", accessibilityOn, onGrantAccessibility,
        )
        OnboardingStep(
            3, "Proteção contra desinstalar",
            "O Pacto precisa disso pra impedir que você desative o bloqueio num momento de fissura.",
            "ATIVAR ADMIN", adminOn, onGrantDeviceAdmin,
        )
    }
}

/** The framework's own list of enabled accessibility services names ours when it is on. */
private fun accessibilityEnabled(context: Context): Boolean =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        .contains(ComponentName(context, BlockerAccessibilityService::class.java).flattenToString())

@Composable
private fun OnboardingStep(number: Int, title: String, body: String, ctaLabel: String, done: Boolean, onGrant: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White, shadowElevation = 2.dp) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("PASSO $number", color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
            Text(title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(body, color = muted, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Once done, the button is removed, so a finished grant cannot be started again
                // from here.
                if (done) {
                    Text("✓ Ativado", color = money, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                } else {
                    Button(
                        onClick = onGrant,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ink),
                    ) { OnboardingStepCtaLabel(ctaLabel) }
                }
            }
        }
    }
}
