package app.tordafen.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.data.api.CoachChatRequestDto
import app.tordafen.data.api.CoachMessageDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TordaFenApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val BG = Color(0xFFF5F3F0)
internal val COACH_BUBBLE = Color.White
internal val COACH_TEXT = Color(0xFF12110F)
internal val USER_BUBBLE = Color(0xFF12110F)
internal val USER_TEXT = Color(0xFFD97706)
internal val MUTED = Color(0xFF78716C)

private val GREETING = CoachMessageDto("assistant", "Oi. Estou aqui com você. O que está acontecendo agora?")

/** The panic coach chat, opened from the panic screen. */
@Composable
fun PanicCoachScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { RetrofitClient.api(ctx) }
    val history = remember { mutableStateOf(listOf(GREETING)) }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val showResetConfirm = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    Scaffold(
        containerColor = BG,
        topBar = {
            TopAppBar(
                title = { Text("Coach de crise", fontWeight = FontWeight.Bold) },
                navigationIcon = { BackButtonContent(onBack)() },
                actions = { TopBarActions(showResetConfirm, history, sending)(this) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BG, titleContentColor = COACH_TEXT),
            )
        },
        bottomBar = { PanicCoachBottomBar(error, scope, api, listState, input, sending, history)() },
    ) { pad ->
        LazyColumn(
            state = listState,
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Messages have no id: each is keyed by its own instance, so equal texts stay apart.
            val messages = history.value
            val key = ItemKey({ System.identityHashCode(it) }, messages)
            items(messages.size, { key(it)!! }, ItemContentType(NullContentType, messages)) { ItemContent(messages)(this, it) }
        }
    }

    if (showResetConfirm.value) {
        AlertDialog(
            onDismissRequest = { showResetConfirm.value = false },
            title = { Text("Nova conversa?") },
            text = { Text("A conversa atual será apagada.") },
            confirmButton = {
                TextButton(onClick = {
                    history.value = listOf(GREETING)
                    error.value = null
                    showResetConfirm.value = false
                }) { Text("Apagar e recomeçar") }
            },
            dismissButton = { TextButton(onClick = { showResetConfirm.value = false }) { Text("Cancelar") } },
        )
    }
}

/** A user bubble on the right or a coach bubble on the left, by the message's role. */
@Composable
internal fun Bubble(message: CoachMessageDto) {
    val user = message.role == "user"
    Box(Modifier.fillMaxWidth(), contentAlignment = if (user) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(16.dp),
            color = if (user) USER_BUBBLE else COACH_BUBBLE,
            shadowElevation = if (user) 0.dp else 1.dp,
        ) {
            Text(message.content, Modifier.padding(12.dp), color = if (user) USER_TEXT else COACH_TEXT, fontSize = 15.sp)
        }
    }
}

internal fun panicCoachScreenInput(state: MutableState<String>): String = state.value

internal fun setPanicCoachScreenInput(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun panicCoachScreenSending(state: MutableState<Boolean>): Boolean = state.value

internal fun panicCoachScreenError(state: MutableState<String?>): String? = state.value

/**
 * Sends the trimmed input with the history before it, then appends the coach's reply. A blank
 * input, or a tap while a send is running, does nothing.
 */
internal fun sendMessage(
    scope: CoroutineScope,
    inputState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    historyState: MutableState<List<CoachMessageDto>>,
    api: TordaFenApi,
    listState: LazyListState,
) {
    val text = inputState.value.trim()
    if (text.isBlank() || sendingState.value) return
    val before = historyState.value
    historyState.value = before + CoachMessageDto("user", text)
    inputState.value = ""
    sendingState.value = true
    errorState.value = null
    scope.launch {
        runCatching { api.panicCoachChat(CoachChatRequestDto(before, text)) }
            .onSuccess {
                historyState.value = historyState.value + CoachMessageDto("assistant", it.reply)
                listState.scrollToItem(historyState.value.lastIndex)
            }
            .onFailure { errorState.value = "Não consegui responder agora. Tente de novo." }
        sendingState.value = false
    }
}
