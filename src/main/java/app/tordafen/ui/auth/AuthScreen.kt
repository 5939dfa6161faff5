/*
 * Draws a sign-in and sign-up screen that renders AuthUiState from AuthViewModel and sends the
 * user's actions back to it. AuthScreen collects the model's state, and a saveable tab index
 * chooses LoginForm or RegisterForm. Each form keeps its own field text and calls login,
 * forgotPassword or register on the model. Loading disables the submit button and shows a spinner,
 * Error and Message states show a banner under the form, and Success calls onAuthenticated and
 * then model.reset(). Changing tabs calls reset before switching, so a banner from one form does
 * not carry over to the other.
 */
package app.tordafen.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Palette shared by every composable in this file. BG is also the content colour of the dark
 * submit buttons, so the label and spinner draw in the page background colour on INK.
 */
private val BG = Color(0xFFF5F3F0)
private val SURFACE = Color.White
private val INK = Color(0xFF12110F)
private val ACCENT = Color(0xFFD97706)
private val BLOOD = Color(0xFFDC2626)
private val MUTED = Color(0xFF78716C)

@Composable
fun AuthScreen(
    onAuthenticated: () -> Unit,
    model: AuthViewModel = viewModel(),
) {
    // collectAsState recomposes the screen on every new state value. The same value is passed to
    // whichever form is shown, and each form reads only whether it is Loading.
    val state by model.state.collectAsState()
    // rememberSaveable keeps the chosen tab across configuration changes such as rotation.
    var tab by rememberSaveable { mutableIntStateOf(0) } // 0 = entrar, 1 = criar conta

    // Login ou cadastro concluído: segue adiante.
    LaunchedEffect(state) {
        // Keyed on state, so this runs once each time a new state value arrives, not on every
        // recomposition. Reset once handed on, so a stale Success cannot sign in again later.
        if (state is AuthUiState.Success) { onAuthenticated(); model.reset() }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = BG) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The Column also adds its 20.dp spacedBy gap after this spacer, so the title row
            // starts 24 + 20 = 44.dp below the padded top edge.
            Spacer(Modifier.height(24.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("PACTO", color = INK, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold)
                Text(".", color = ACCENT, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold)
            }
            // The headline follows the same rule as the when below: 0 gives the sign-in line and
            // any other value gives the sign-up line.
            Text(
                if (tab == 0) "Entra na sua conta." else "Cria conta e ative o bloqueio.",
                color = INK,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Bloqueio básico grátis. Cancele quando quiser.",
                color = MUTED,
                fontSize = 13.sp,
            )

            // TabRow only highlights the selected index. AuthTabs writes the new index back
            // through the lambda, which is the only place tab changes.
            TabRow(
                selectedTabIndex = tab,
                containerColor = SURFACE,
                contentColor = INK,
                tabs = { AuthTabs(tab, model) { tab = it } },
            )

            // Each form holds its fields in its own rememberSaveable state. When the tab switches,
            // the form that leaves composition drops what was typed, so going back to it starts
            // with empty fields.
            when (tab) {
                0 -> LoginForm(model, state)
                else -> RegisterForm(model, state)
            }

            (state as? AuthUiState.Error)?.let { err ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFFFEE2E2),
                    border = BorderStroke(2.dp, BLOOD),
                    shadowElevation = 2.dp,
                ) {
                    // Reached only when state is Error. The safe cast above yields null for any
                    // other state, and let then skips the banner.
                    ErrorBody(err)
                }
            }
            (state as? AuthUiState.Message)?.let { msg ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFFFEF3C7),
                    border = BorderStroke(2.dp, ACCENT),
                    shadowElevation = 2.dp,
                ) {
                    // Same pattern for Message states, drawn with the accent border instead of the
                    // red one.
                    MessageBody(msg)
                }
            }

            // The weighted spacer takes up whatever height the fixed children leave in the
            // full-size Column, which pushes the footer text to the bottom of the screen.
            Spacer(Modifier.weight(1f))
            Text(
                "Ao continuar, você concorda com os Termos de Uso e Política " +
                    "de Privacidade. Em crise? CVV 188 (24h, gratuito).",
                color = MUTED,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Login form with email, password and a show-password flag, all in saveable state local to this
 * form. Banners for the result are drawn by AuthScreen, not here.
 */
@Composable
private fun LoginForm(model: AuthViewModel, state: AuthUiState) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var passVisible by rememberSaveable { mutableStateOf(false) }
    // While the model reports Loading the submit button is disabled, which blocks repeated login
    // calls until a non-Loading state arrives.
    val loading = state is AuthUiState.Loading

    // The same colour set is built again in RegisterForm, so both forms look the same.
    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = INK,
        unfocusedTextColor = INK,
        cursorColor = ACCENT,
        focusedBorderColor = ACCENT,
        unfocusedBorderColor = Color(0xFFD6D3D1),
        focusedLabelColor = ACCENT,
        unfocusedLabelColor = MUTED,
    )
    OutlinedTextField(
        value = email,
        onValueChange = { email = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("E-mail") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        colors = colors,
    )
    // Input is masked unless passVisible is true. The trailing button flips the flag, and
    // rememberSaveable keeps the choice across configuration changes.
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Senha") },
        singleLine = true,
        visualTransformation =
            if (passVisible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { passVisible = !passVisible }) {
                PasswordToggleIcon(passVisible)
            }
        },
        colors = colors,
    )
    // The link passes whatever is in the email field when tapped, even an empty string. This form
    // does no check of its own before calling forgotPassword.
    Text(
        "Esqueci minha senha",
        modifier = Modifier
            .clickable { model.forgotPassword(email) }
            .padding(vertical = 4.dp),
        color = ACCENT,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
    // Field values go to login exactly as typed, with no trimming or validation in this
    // composable.
    Button(
        onClick = { model.login(email, password) },
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = !loading,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = INK, contentColor = BG),
    ) {
        // While loading, a 20.dp spinner replaces the label. The button keeps its fixed 52.dp
        // height, so the layout does not jump.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = BG,
                strokeWidth = 2.dp,
            )
        } else {
            Text("Entrar", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Sign-up form following the same pattern as LoginForm, with name, email, phone and password
 * fields plus the show-password flag.
 */
@Composable
private fun RegisterForm(model: AuthViewModel, state: AuthUiState) {
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var passVisible by rememberSaveable { mutableStateOf(false) }
    val loading = state is AuthUiState.Loading

    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = INK,
        unfocusedTextColor = INK,
        cursorColor = ACCENT,
        focusedBorderColor = ACCENT,
        unfocusedBorderColor = Color(0xFFD6D3D1),
        focusedLabelColor = ACCENT,
        unfocusedLabelColor = MUTED,
    )
    OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Nome completo") },
        singleLine = true,
        colors = colors,
    )
    OutlinedTextField(
        value = email,
        onValueChange = { email = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("E-mail") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        colors = colors,
    )
    // The Phone keyboard type only changes the on-screen keyboard. The text is not filtered, so
    // any characters can still be entered or pasted.
    OutlinedTextField(
        value = phone,
        onValueChange = { phone = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("WhatsApp") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        colors = colors,
    )
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Senha") },
        singleLine = true,
        visualTransformation =
            if (passVisible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { passVisible = !passVisible }) {
                PasswordToggleIcon(passVisible)
            }
        },
        colors = colors,
    )
    // register takes its arguments as email, password, name, phone, which differs from the order
    // the fields appear on screen.
    Button(
        onClick = { model.register(email, password, name, phone) },
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = !loading,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = INK, contentColor = BG),
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = BG,
                strokeWidth = 2.dp,
            )
        } else {
            Text("Criar conta", fontWeight = FontWeight.Bold)
        }
    }
}

/** Abas "Entrar" e "Criar conta"; trocar de aba limpa um erro ou aviso antigo. */
@Composable
private fun AuthTabs(selected: Int, model: AuthViewModel, onSelect: (Int) -> Unit) {
    // The index from forEachIndexed becomes the tab value, so this list's order must match the 0
    // and 1 meaning used in AuthScreen. reset runs even when the already selected tab is tapped,
    // which also clears a visible banner.
    listOf("Entrar", "Criar conta").forEachIndexed { i, label ->
        Tab(selected = selected == i, onClick = { model.reset(); onSelect(i) }, text = { Text(label) })
    }
}

@Composable
private fun ErrorBody(err: AuthUiState.Error) {
    // Shows the error text with 16.dp inner padding, in the same red as the banner border.
    Text(err.message, modifier = Modifier.padding(16.dp), color = BLOOD, fontSize = 14.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun MessageBody(msg: AuthUiState.Message) {
    // Shows the message text in the normal ink colour, inside the accent-bordered banner.
    Text(msg.text, modifier = Modifier.padding(16.dp), color = INK, fontSize = 14.sp)
}

@Composable
private fun PasswordToggleIcon(visible: Boolean) {
    // The icon shows the action a tap will perform: the crossed-out eye when the password is
    // shown, the plain eye when it is hidden. contentDescription gives screen readers the same
    // action.
    Icon(
        if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (visible) "Ocultar senha" else "Mostrar senha",
        tint = MUTED,
    )
}
