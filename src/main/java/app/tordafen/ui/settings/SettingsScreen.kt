/*
 * Builds the settings page from titled sections: account, blocking toggles, biometric lock, help
 * contacts and about, followed by a logout button. The three switches read their starting values
 * once from the shared preferences file. Those values are held in remembered states that are
 * passed to the row helpers. Biometric availability is also checked once, when the screen enters
 * composition. SettingsItem, SettingsToggle and SettingsRowText give the rows a common icon, title
 * and optional-subtitle layout, and SettingsSection wraps each group in a card.
 */
package app.tordafen.ui.settings

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.data.auth.AuthStore
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(onBack: () -> Unit, onDecide: () -> Unit, onOpenCustomBlocklist: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val store = remember { AuthStore.get(context) }
    val name = store.nameFlow.collectAsState(null)
    val email = store.emailFlow.collectAsState(null)
    // The same keys and defaults that the VPN, the accessibility service and Home read.
    val prefs = remember { context.getSharedPreferences("tordafen_prefs", Context.MODE_PRIVATE) }
    // The defaults differ: gambling blocking is on unless turned off, while adult blocking and the
    // biometric lock are off until turned on.
    val adultBlockEnabled = remember { mutableStateOf(prefs.getBoolean("adult_block_enabled", false)) }
    val gamblingBlockEnabled = remember { mutableStateOf(prefs.getBoolean("gambling_block_enabled", true)) }
    val biometricEnabled = remember { mutableStateOf(prefs.getBoolean("biometric_enabled", false)) }
    // Only a BIOMETRIC_SUCCESS answer for BIOMETRIC_WEAK counts as available; any other status
    // gives false. The check runs once, so enrolling a fingerprint while the screen is open does
    // not change it.
    val biometricAvailable = remember {
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF5F3F0)).verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // SettingsBackButtonContent returns a composable lambda, and the trailing () calls it
            // in place.
            SettingsBackButtonContent(onBack)()
            Text("Configurações", color = INK, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        // with(...) puts each helper value in scope so that its invoke runs inside the section's
        // ColumnScope.
        SettingsSection("Conta") { with(SettingsProfileRow(name, email)) { invoke() } }
        SettingsSection("Bloqueio") {
            with(SettingsBlockingRows(context, view, onOpenCustomBlocklist, adultBlockEnabled, gamblingBlockEnabled)) { invoke() }
        }
        SettingsSection("Segurança") { with(SettingsBiometricRow(biometricAvailable, context, biometricEnabled)) { invoke() } }
        // SettingsHelpRows is itself a ColumnScope extension, so it is called directly without
        // with.
        SettingsSection("Ajuda") { SettingsHelpRows(context) }
        SettingsSection("Sobre") { with(SettingsAboutRows(context)) { invoke() } }
        // Logout clears the session; deciding the route again then lands on Auth.
        Button(
            onClick = { scope.launch { logout(store, onDecide) } },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(containerColor = INK, contentColor = Color.White),
        ) { Text("Sair da conta", fontWeight = FontWeight.Bold) }
    }
}

/**
 * The title sits outside the card and the rows go into one Column inside it. Rows therefore stack
 * without spacing, and any dividers are added by the caller.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(title.uppercase(), color = MUTED, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = CARD_BG, shadowElevation = 2.dp) {
        Column(content = content)
    }
}

/**
 * clickable is added only when onClick is given, so a display-only row gets no ripple and no click
 * semantics.
 */
@Composable
internal fun SettingsItem(icon: ImageVector, title: String, subtitle: String, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { SettingsRowText(icon, title, subtitle) }
}

/**
 * The checked state is not held here. The caller must update its own state in onCheckedChange, or
 * the switch will not move.
 */
@Composable
internal fun SettingsToggle(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row toggles, so a tap on the title works like a tap on the switch.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(checked, enabled = enabled, onValueChange = onCheckedChange)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsRowText(icon, title, subtitle)
        // With onCheckedChange set to null the Switch only displays the value. The row's
        // toggleable is then the single tap target, so one tap is not handled twice.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = ACCENT, checkedThumbColor = Color.White),
        )
    }
}

/**
 * Lays out the icon, a gap, and then the text, which takes the remaining width. A trailing element
 * such as a switch sits after it.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.SettingsRowText(icon: ImageVector, title: String, subtitle: String) {
    Icon(icon, contentDescription = null, tint = ACCENT, modifier = Modifier.size(22.dp))
    Spacer(Modifier.width(14.dp))
    Column(Modifier.weight(1f)) {
        Text(title, color = INK, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        // An empty subtitle adds no second line, so the title stays vertically centred.
        if (subtitle.isNotEmpty()) Text(subtitle, color = MUTED, fontSize = 12.sp)
    }
}
