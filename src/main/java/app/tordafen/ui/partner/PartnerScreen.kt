/*
 * Shows the user's reciprocal partners and lets them invite, alert, accept and remove them,
 * calling the backend through TordaFenApi and handing messages to WhatsApp through a wa.me link.
 * PartnerScreen holds the screen state in MutableState holders and loads once when the screen
 * opens. It then shows one branch: a spinner, an error, an empty prompt, or a PartnerCard for each
 * partner. Card callbacks and the invite dialog launch API calls in the screen's coroutine scope
 * and report results through a notice that clears itself, reloading the list after an accept or
 * invite succeeds. reloadPartners and openWhatsApp are internal, and firstName shapes the
 * greetings inside the messages.
 */
package app.tordafen.ui.partner

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.MutableState
import app.tordafen.data.api.InvitePartnerDto
import app.tordafen.data.api.LogPartnerAlertRequestDto
import app.tordafen.data.api.PartnerDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TordaFenApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen background, given to both the Scaffold and the top bar so the two blend into one surface.
 */
private val BG = Color(0xFFF5F3F0)
/**
 * Shared by the error text, the alert button and the remove confirmation.
 */
private val DANGER = Color(0xFFDC2626)

/**
 * onOpenAlerts defaults to a no-op, so the alerts link does nothing unless the caller passes a
 * handler.
 */
@Composable
fun PartnerScreen(
    onBack: () -> Unit,
    onOpenAlerts: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the API client is built once for this composition rather than on every
    // recomposition.
    val api = remember { RetrofitClient.api(ctx) }

    // These three are kept as MutableState objects, not just delegates, because reloadPartners and
    // requestPartnerRemoval write them from outside this function; the delegates below only read
    // them. loading starts true, so the first frame shows the spinner before the first fetch
    // returns.
    val partnersState = remember { mutableStateOf<List<PartnerDto>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val partners by partnersState
    val loading by loadingState
    val error by errorState
    var showInvite by remember { mutableStateOf(false) }
    var inviting by remember { mutableStateOf(false) }
    var pendingRemove by remember { mutableStateOf<PartnerDto?>(null) }
    // Held as an object for the same reason: requestPartnerRemoval receives it directly.
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState

    // Captures the holders, so every trigger (first load, retry, accept, invite) runs the same
    // fetch.
    fun reload() = reloadPartners(scope, loadingState, api, partnersState, errorState)

    // Keyed on Unit, so the fetch runs once when the screen enters composition and not on
    // recompositions.
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Padrinhos Recíprocos", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("←", color = INK, fontSize = 24.sp)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BG, titleContentColor = INK),
            )
        },
        containerColor = BG,
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .padding(horizontal = 20.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Spacer(Modifier.height(4.dp))

            // Hero do "padrinhos recíprocos"
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = ACCENT,
            ) {
                Column(Modifier.padding(18.dp)) {
                    Text("PADRINHOS RECÍPROCOS", color = INK, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Quem você apoia, também te apoia.",
                        color = INK, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Você cuida de um ou dois amigos que estão tentando parar. Eles cuidam de você quando precisar.",
                        color = INK, fontSize = 12.sp,
                    )
                }
            }

            // loading is tested first, so each reload, including those after accept or invite,
            // replaces whatever was shown with the spinner until the call returns. The empty
            // prompt appears only when neither flag is set and the list has zero entries.
            if (loading) {
                Box(Modifier.fillMaxWidth().padding(top = 32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = INK)
                }
            } else if (error != null) {
                // Shows the raw exception message; the retry button runs the same reload as the
                // first load.
                Text("Erro: $error", color = DANGER, fontSize = 13.sp)
                Button(onClick = { reload() }) { Text("Tentar de novo") }
            } else if (partners.isEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text("Você ainda não tem padrinho.", color = INK, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("Quem aposta sozinho não para sozinho. Convide alguém agora.", color = MUTED, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = { showInvite = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = INK, contentColor = ACCENT),
                ) { Text("➕  Convidar padrinho", modifier = Modifier.padding(vertical = 4.dp)) }
            } else {
                // One card per partner, in the order the API returned them. Each lambda captures
                // its own p, so every action targets that partner's id, name and phone.
                partners.forEach { p ->
                    PartnerCard(
                        dto = p,
                        onAlert = {
                            val text = "Oi ${firstName(p.guardianName)}, tô em fissura agora. Pode falar comigo um pouco? — enviado pelo Pacto"
                            openWhatsApp(ctx, p.guardianPhoneE164, text)
                            scope.launch {
                                // WhatsApp is opened before logging, and openWhatsApp swallows its
                                // own failure, so the alert is logged with channel WHATSAPP even
                                // when no app handled the link. A logging failure only changes the
                                // notice.
                                runCatching { api.partnerAlertLog(LogPartnerAlertRequestDto(p.id, text, "WHATSAPP")) }
                                    .onSuccess { notice = "WhatsApp aberto. Mensagem registrada." }
                                    .onFailure { notice = it.message ?: "Falha ao registrar o alerta" }
                            }
                        },
                        onAccept = {
                            scope.launch {
                                // On success the list is reloaded so the card shows the server's
                                // new status. On failure the list stays as it is and only the
                                // notice reports the error.
                                runCatching { api.partnerAccept(p.id) }
                                    .onSuccess { notice = "Você virou padrinho desse amigo. Isso importa muito."; reload() }
                                    .onFailure { notice = it.message ?: "Falha ao aceitar" }
                            }
                        },
                        onRemove = { pendingRemove = p },
                        onResendInvite = {
                            openWhatsApp(ctx, p.guardianPhoneE164, invitationMessage(p.guardianName))
                        },
                    )
                }

                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { showInvite = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = INK),
                    border = BorderStroke(1.5.dp, INK),
                ) { Text("➕  Convidar mais um padrinho", modifier = Modifier.padding(vertical = 4.dp)) }

                // Reachable only when the list is non-empty, because this button sits in the last
                // branch.
                TextButton(onClick = onOpenAlerts, modifier = Modifier.fillMaxWidth()) {
                    Text("🔔  Ver meus alertas pra padrinhos", color = INK)
                }
            }
        }
    }

    // The dialog keeps its fields in its own remembered state, so closing it discards them and the
    // next open starts again from the defaults.
    if (showInvite) {
        InvitePartnerDialog(
            onDismiss = { showInvite = false },
            onSubmit = { name, phone, canOverride ->
                // One invite at a time: a second tap while one is sent is ignored.
                if (inviting) return@InvitePartnerDialog
                inviting = true
                scope.launch {
                    // The response, not the typed values, feeds the WhatsApp link, so the message
                    // uses the name and phone as the server returned them. On failure showInvite
                    // stays true, which keeps the dialog open with its input for another try.
                    runCatching {
                        api.partnerInvite(InvitePartnerDto(guardianName = name, guardianPhoneE164 = phone, canOverrideCooldown = canOverride))
                    }.onSuccess { dto ->
                        showInvite = false
                        openWhatsApp(ctx, dto.guardianPhoneE164, invitationMessage(dto.guardianName))
                        notice = "Convite enviado pelo WhatsApp. Aguardando a aceitação..."
                        reload()
                    }.onFailure { notice = it.message ?: "Não foi possível enviar o convite" }
                    // Reached after either outcome because runCatching absorbs the call's
                    // exception. If this were skipped, the guard above would drop every later
                    // submit.
                    inviting = false
                }
            },
        )
    }

    // Clearing pendingRemove before launching closes the dialog at once. requestPartnerRemoval
    // gets the API, the partner and the same holders reloadPartners uses, plus noticeState. A
    // pending card's cancel button also arrives here through onRemove.
    pendingRemove?.let { p ->
        AlertDialog(
            onDismissRequest = { pendingRemove = null },
            title = { Text("Remover ${p.guardianName}?") },
            text = { Text("Remover padrinho?") },
            confirmButton = {
                TextButton(onClick = {
                    pendingRemove = null
                    scope.launch { requestPartnerRemoval(api, p, noticeState, scope, loadingState, partnersState, errorState) }
                }) { Text("Remover", color = DANGER) }
            },
            dismissButton = { TextButton(onClick = { pendingRemove = null }) { Text("Cancelar") } },
        )
    }

    // The effect is keyed on the text. A different message restarts the 3.5-second timer, but
    // setting the same text again while it shows leaves the running timer alone.
    notice?.let { msg ->
        LaunchedEffect(msg) {
            delay(3500)
            notice = null
        }
        // Composed last in this function, in a full-size box aligned to the bottom center.
        Box(
            modifier = Modifier.fillMaxSize().padding(bottom = 24.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Surface(color = INK, shape = RoundedCornerShape(8.dp)) {
                Text(msg, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = ACCENT, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Status picks the action row: PENDING_INVITE gets cancel and resend, and any other status gets
 * the alert button. The accept link is shown whatever the status.
 */
@Composable
private fun PartnerCard(
    dto: PartnerDto,
    onAlert: () -> Unit,
    onAccept: () -> Unit,
    onRemove: () -> Unit,
    onResendInvite: () -> Unit,
) {
    val pending = dto.status == "PENDING_INVITE"
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White, shadowElevation = 2.dp) {
        Column(Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(dto.guardianName, color = INK, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Text(dto.guardianPhoneE164, color = MUTED, fontSize = 13.sp)
                }
                StatusBadge(dto.status)
            }
            if (dto.canOverrideCooldown) {
                Spacer(Modifier.height(4.dp))
                Text("🔓 Pode liberar cooldowns", color = MUTED, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(14.dp))
            if (pending) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(
                        onClick = onRemove,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = INK, contentColor = ACCENT),
                    ) { Text("✕  Cancelar\nconvite", textAlign = TextAlign.Center, fontSize = 13.sp, modifier = Modifier.padding(vertical = 2.dp)) }
                    OutlinedButton(
                        onClick = onResendInvite,
                        shape = RoundedCornerShape(10.dp),
                    ) { Text("💬\nReenviar\nWhatsApp", textAlign = TextAlign.Center, fontSize = 13.sp, modifier = Modifier.padding(vertical = 2.dp)) }
                }
            } else {
                Button(
                    onClick = onAlert,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DANGER, contentColor = Color.White),
                ) { Text("⚠️  Alertar agora\npelo WhatsApp", textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 2.dp)) }
            }
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onAccept, modifier = Modifier.align(Alignment.End)) {
                Text("(teste) simular aceite", color = MUTED, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Maps the two known statuses to Portuguese labels and fixed colors. Any other value is shown
 * verbatim on MUTED, so an unexpected status still renders.
 */
@Composable
private fun StatusBadge(status: String) {
    val (label, color) = when (status) {
        "ACTIVE" -> "Ativo" to Color(0xFF1B5E20)
        "PENDING_INVITE" -> "Pendente" to Color(0xFFB8860B)
        else -> status to MUTED
    }
    Surface(color = color, shape = RoundedCornerShape(20.dp)) {
        Text(label, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Only validates input and reports it through onSubmit; the caller makes the network call and
 * decides when the dialog closes.
 */
@Composable
private fun InvitePartnerDialog(
    onDismiss: () -> Unit,
    onSubmit: (String, String, Boolean) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // Prefilled with +55, so the field opens already holding that prefix.
    var phone by remember { mutableStateOf("+55") }
    var canOverride by remember { mutableStateOf(false) }
    // A plus sign followed by 10 to 15 digits. For example, +5511912345678 (13 digits) passes and
    // +551198 (6 digits) fails. The input filter below also keeps a '+' typed mid-number, which
    // this pattern then rejects.
    val phoneOk = phone.matches(Regex("^\\+\\d{10,15}$"))
    // The name is counted after trimming, so "  A " with one letter keeps the submit button
    // disabled. onSubmit receives the trimmed name but the phone as typed.
    val canSubmit = phoneOk && name.trim().length >= 2

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Novo padrinho") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = name, onValueChange = { name = it.take(80) },
                    label = { Text("Nome") }, singleLine = true,
                )
                // take(16) caps the field at a '+' plus 15 digits, the longest the pattern
                // accepts. isError waits for more than 3 characters, so the untouched "+55" is not
                // flagged.
                OutlinedTextField(
                    value = phone, onValueChange = { phone = it.filter { c -> c.isDigit() || c == '+' }.take(16) },
                    label = { Text("Telefone com DDI (+5511...)") },
                    isError = phone.length > 3 && !phoneOk,
                    visualTransformation = VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = canOverride, onCheckedChange = { canOverride = it })
                    Spacer(Modifier.width(4.dp))
                    Column {
                        Text("Pode liberar cooldowns", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text("Se marcar, ele pode encerrar um Cooldown de Liberdade™ pra você. Use só com gente MUITO confiável.", color = MUTED, fontSize = 11.sp)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(name.trim(), phone, canOverride) }, enabled = canSubmit) {
                Text("Enviar convite", color = INK, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}

/**
 * Strips the leading plus and URL-encodes the text. For example, +5511912345678 with "Oi Ana"
 * gives the path 5511912345678 and the query text=Oi%20Ana.
 */
internal fun openWhatsApp(ctx: Context, phoneE164: String, text: String) {
    val phone = phoneE164.removePrefix("+")
    val encoded = Uri.encode(text)
    val uri = Uri.parse("https://wa.me/$phone?text=$encoded")
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        // Required when ctx is not an Activity, because starting an activity from another context
        // needs a new task.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Any start failure, such as no app handling the link, is dropped silently, so callers cannot
    // tell whether WhatsApp opened.
    runCatching { ctx.startActivity(intent) }
}

/**
 * Greets by first name only. The asterisks around Pacto mark bold in WhatsApp's text formatting.
 */
internal fun invitationMessage(guardianName: String): String {
    val first = firstName(guardianName)
    return "Oi $first, tô usando o app *Pacto* pra parar de apostar e quero te colocar como meu padrinho. " +
            "O que isso significa: quando eu tentar burlar o bloqueio ou bater fissura, eu te aviso. " +
            "Você não precisa instalar nada — só tá aqui pra me segurar. Topa? 🙏"
}

/**
 * PartnerScreen's reload over its state holders. Each call launches its own coroutine. On failure
 * the previous list is kept and only error is set. The error branch is tested before the list, so
 * it hides the list until a reload succeeds.
 */
internal fun reloadPartners(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    api: TordaFenApi,
    partners: MutableState<List<PartnerDto>>,
    error: MutableState<String?>,
) {
    // loading goes true before the call and false after either outcome, so the spinner always
    // clears. Overlapping calls each toggle the flag, and the last call to succeed sets the list.
    scope.launch {
        loading.value = true
        runCatching { api.partnersList() }
            .onSuccess { partners.value = it; error.value = null }
            .onFailure { error.value = it.message ?: "Falha ao carregar" }
        loading.value = false
    }
}

/**
 * Trims, then keeps the text before the first space: "  Ana Souza " gives "Ana". A blank result
 * falls back to the untrimmed input, so an empty or all-space name is returned as it is.
 */
private fun firstName(name: String): String = name.trim().substringBefore(' ').ifBlank { name }
