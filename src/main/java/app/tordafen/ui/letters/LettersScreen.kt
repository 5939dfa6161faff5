/*
 * Letters to a future self: loads them from the API, lists them, and lets the user write new ones
 * in a dialog or delete them. The screen keeps its state as plain MutableState holders, namely the
 * list, the loading flag, the error and the dialog's visibility. It passes these holders to
 * top-level helpers, which write to them from coroutines in the screen's scope. reloadLetters is
 * the single path that refreshes the list. It runs on entry, and the shown item and create helpers
 * receive the same holders so they can trigger it again.
 */
package app.tordafen.ui.letters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.data.api.FutureLetterDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TordaFenApi
import app.tordafen.ui.theme.acid
import app.tordafen.ui.theme.blood
import app.tordafen.ui.theme.muted
import app.tordafen.ui.theme.paper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val INK = Color(0xFF12110F)

internal object LettersScreenContent {
    // The lambda is stored once in the object, so backArrow() returns the same instance on every
    // call.
    private val backArrowIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar", tint = INK) }
    fun backArrow() = backArrowIcon
}

/** Letters to the future self: list, write (title and body), expand, delete. */
@Composable
fun LettersScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { RetrofitClient.api(context) }
    // These are kept as MutableState objects rather than delegated vars so the helpers below can
    // take them as parameters and write to them.
    val letters = remember { mutableStateOf<List<FutureLetterDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val showCreate = remember { mutableStateOf(false) }
    // Starts the load in the screen's own scope; the effect itself returns at once.
    LaunchedEffect(Unit) { reloadLetters(scope, loading, error, api, letters) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Cartas pro futuro eu", fontWeight = FontWeight.ExtraBold) }, navigationIcon = { LettersScreenBackButton(onBack)() })
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = { showCreate.setShowCreate(true) }, containerColor = acid) {
                Icon(Icons.Filled.Add, null)
                Text("Nova carta")
            }
        },
        containerColor = paper,
    ) { padding ->
        val items = letters.value
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            error.value?.let { item { Text(it, color = blood, fontSize = 13.sp) } }
            // The empty message waits until loading ends, so it does not flash during the first
            // fetch.
            if (items.isEmpty() && !loading.value) {
                item { Text("Nenhuma carta ainda. Escreva pro você de amanhã ler num momento de fissura.", color = muted, fontSize = 13.sp) }
            }
            // Keys come from each letter's id, so item state, such as LetterCard's expanded flag,
            // stays with its letter when the list changes; every item shares the null content
            // type.
            items(
                items.size,
                key = ItemsKeyAt({ it.id }, items),
                contentType = ItemsContentTypeAt(ItemsNullContentType, items),
            ) { LettersItemContent(items, scope, api, loading, error, letters)(this, it) }
        }
    }

    if (showCreate.value) {
        // These are remembered inside the if, so they are forgotten when the dialog closes and
        // each new letter starts blank.
        val title = remember { mutableStateOf("") }
        val body = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCreate.setShowCreate(false) },
            title = { Text("Nova carta") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Input is cut at 120 characters, so pasted text that is longer is truncated,
                    // not refused; the body below is cut the same way at 5000.
                    OutlinedTextField(title.value, { title.value = it.take(120) }, label = { Text("Título") }, singleLine = true)
                    OutlinedTextField(body.value, { body.value = it.take(5000) }, label = { Text("Carta") }, minLines = 4)
                }
            },
            // A blank title or body is refused: the button stays disabled.
            confirmButton = {
                TextButton(
                    onClick = { scope.launch { createLetterAction(api, title.value.trim(), body.value.trim(), showCreate, scope, loading, error, letters) } },
                    enabled = title.value.isNotBlank() && body.value.isNotBlank(),
                ) { Text("Salvar") }
            },
            dismissButton = { TextButton(onClick = { showCreate.setShowCreate(false) }) { Text("Cancelar") } },
        )
    }
}

/** A letter with its body cut to three lines until "Ler tudo" expands it. */
@Composable
fun LetterCard(dto: FutureLetterDto, onDelete: () -> Unit) {
    // Keyed on the letter id, so a different letter in this slot starts collapsed.
    val expanded = remember(dto.id) { mutableStateOf(false) }
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), color = Color.White, shadowElevation = 2.dp) {
        Column(Modifier.padding(16.dp)) {
            Text(dto.title, color = INK, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // take(10) shows only the first ten characters of the creation timestamp.
            Text(dto.createdAt.take(10), color = muted, fontSize = 11.sp)
            Text(
                dto.body, color = INK, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp),
                maxLines = if (letterCardExpanded(expanded)) Int.MAX_VALUE else 3, overflow = TextOverflow.Ellipsis,
            )
            Row {
                TextButton(onClick = { expanded.value = !expanded.value }) { LetterCardToggleLabel(expanded)(this) }
                TextButton(onClick = onDelete) { Text("Apagar", color = blood) }
            }
        }
    }
}

internal fun letterCardExpanded(expanded: MutableState<Boolean>) = expanded.value

internal fun MutableState<Boolean>.setShowCreate(show: Boolean) {
    value = show
}

internal fun setLettersError(error: MutableState<String?>, message: String?) {
    // A failure with no message still shows a generic error, never a blank one.
    error.value = message ?: "Erro nas cartas"
}

/** Loads the list again; a failure keeps the letters shown and sets the error. */
internal fun reloadLetters(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: TordaFenApi,
    letters: MutableState<List<FutureLetterDto>>,
) {
    // loading is true for the whole request and false after success or failure. A failure keeps
    // the letters already shown, and a success clears any earlier error.
    scope.launch {
        loading.value = true
        runCatching { api.lettersList() }
            .onSuccess { letters.value = it; error.value = null }
            .onFailure { setLettersError(error, it.message) }
        loading.value = false
    }
}
