/*
 * Shows the user's own blocked sites and lets them add new ones, keeping a server-side list and
 * the local Blocklist user set in step. When the screen enters composition, a launched effect
 * fetches the server list, keeps only user-added entries and copies their domains into Blocklist.
 * addDomain normalises the typed text, checks it locally, posts it to the API, then prepends the
 * result to the shown list, records it in Blocklist and sends a block suggestion. Remembered state
 * (input, loading, domains, listLoading, loadFailed) is written by the effect and by addDomain,
 * and read by the layout to choose between a spinner, an empty message and the list.
 */
package app.tordafen.ui.settings

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.data.api.AddBlockedDomainDto
import app.tordafen.data.api.BlockedDomainItemDto
import app.tordafen.data.api.CreateSuggestionDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.blocklist.Blocklist
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

private val BG = Color(0xFFF5F3F0)
/**
 * These four colours are internal so other files in the module can share them, while BG stays
 * private to this screen's background.
 */
internal val CARD_BG = Color.White
internal val INK = Color(0xFF12110F)
internal val ACCENT = Color(0xFFD97706)
internal val MUTED = Color(0xFF78716C)

@Composable
fun CustomBlocklistScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Remembering the client means RetrofitClient.api runs once while the screen stays composed,
    // not on every recomposition.
    val api = remember { RetrofitClient.api(context) }

    var input by remember { mutableStateOf("") }
    // loading is true only while an add request is in flight, and it is handed to the input card.
    var loading by remember { mutableStateOf(false) }
    var domains by remember { mutableStateOf<List<BlockedDomainItemDto>>(emptyList()) }
    // listLoading starts as true so the spinner shows before the first fetch returns.
    var listLoading by remember { mutableStateOf(true) }
    // loadFailed changes only the empty-state text, because domains stays empty when the fetch
    // fails.
    var loadFailed by remember { mutableStateOf(false) }

    // With Unit as the key, the fetch runs once per entry into composition and is cancelled when
    // the screen leaves.
    LaunchedEffect(Unit) {
        try {
            val all = api.listBlockedDomains()
            // Only entries the user added are shown; the local Blocklist user set is replaced with
            // exactly these domains. If the request fails, the set is left as it was and the empty
            // list says that it could not be loaded.
            domains = all.filter { it.source == "USER_ADDED" }
            Blocklist.setUserDomains(domains.map { it.domain }, context)
        } catch (e: Exception) {
            // Rethrowing lets cancellation end the coroutine instead of being shown as a load
            // error.
            if (e is CancellationException) throw e
            loadFailed = true
        }
        // This is reached after success or after a non-cancellation failure, so the spinner clears
        // in both cases.
        listLoading = false
    }

    fun extractDomain(raw: String): String =
        raw.trim().lowercase()
            .removePrefix("https://")
            .removePrefix("http://")
            .removePrefix("www.")
            .split("/").first()
            .split("?").first()
            .split("#").first()
            .split(":").first() // remove port

    // Reads the current input, so it must run after onInputChange has stored the text; it returns
    // early with a toast when the input is rejected.
    fun addDomain() {
        val domain = extractDomain(input)

        // Validação básica
        if (domain.length < 3 || !domain.contains(".")) {
            Toast.makeText(context, "Domínio inválido. Ex: site.com", Toast.LENGTH_SHORT).show()
            return
        }

        // Checar duplicado local
        if (domains.any { it.domain == domain }) {
            Toast.makeText(context, "Site já está na lista", Toast.LENGTH_SHORT).show()
            return
        }

        // Setting loading and hiding the keyboard before launching lets the card show the request
        // as busy straight away.
        loading = true
        keyboardController?.hide()

        scope.launch {
            try {
                val added = api.addBlockedDomain(AddBlockedDomainDto(domain))
                // The server's returned item is used, not a local one, so its id can key the list
                // row; new entries appear at the top.
                domains = listOf(added) + domains
                input = ""
                // The local Blocklist is updated only after the server accepts the domain, and
                // input is cleared only on success.
                Blocklist.addUserDomain(domain, context)

                // Enviar sugestão de bloqueio
                try {
                    api.suggestBlock(CreateSuggestionDto(kind = "DOMAIN", value = domain))
                } catch (_: Exception) {
                    // Não bloqueia o fluxo do usuário se a sugestão falhar
                }

                Toast.makeText(context, "Site bloqueado", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // The toast text is chosen by scanning the exception message: "409" or "unique" is
                // reported as already blocked, and anything else gets the generic retry message.
                val msg = when {
                    e.message?.contains("409") == true -> "Site já está bloqueado"
                    e.message?.contains("unique") == true -> "Site já está bloqueado"
                    else -> "Erro ao bloquear. Tente novamente."
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
            // Runs after either branch of the outer try, so the busy state is cleared whether the
            // add succeeded or failed.
            loading = false
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { BlocklistTitle() },
                navigationIcon = { BackNavigationIcon(onBack = onBack) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = BG)
            )
        },
        containerColor = BG
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(8.dp))

            // Input card
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = CARD_BG,
                shadowElevation = 2.dp
            ) {
                // The card only reports edits and taps, while this screen owns input and loading.
                BlocklistInputCard(
                    input = input,
                    loading = loading,
                    onInputChange = { input = it },
                    onAdd = { addDomain() }
                )
            }

            Spacer(Modifier.height(20.dp))

            // Domain list
            when {
                // The order matters: the spinner wins while loading, then an empty list shows the
                // message, and only a non-empty list reaches the counter and rows.
                listLoading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = ACCENT
                        )
                    }
                }
                domains.isEmpty() -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Default.Block,
                                contentDescription = null,
                                modifier = Modifier.size(48.dp),
                                tint = MUTED
                            )
                            Spacer(Modifier.height(12.dp))
                            // A failed fetch and a user with no entries both land in this branch,
                            // and loadFailed picks which message is shown.
                            Text(
                                if (loadFailed) "Erro ao carregar a lista. Tente novamente." else "Nenhum site adicionado",
                                color = MUTED,
                                fontSize = 15.sp
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Cole o link de um site de aposta\nque você quer bloquear",
                                color = MUTED.copy(alpha = 0.7f),
                                fontSize = 13.sp,
                                lineHeight = 18.sp
                            )
                        }
                    }
                }
                else -> {
                    // Both words take the plural suffix only when the size is above 1: a size of 1
                    // gives "1 site bloqueado", and 3 gives "3 sites bloqueados".
                    Text(
                        "${domains.size} site${if (domains.size > 1) "s" else ""} bloqueado${if (domains.size > 1) "s" else ""}",
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = MUTED,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.5.sp
                    )

                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Keying rows by id lets Compose keep each row's identity when a new item
                        // is prepended.
                        items(domains, key = { it.id }) { item ->
                            BlocklistItem(item = item)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Title text for the centred top app bar.
 */
@Composable
private fun BlocklistTitle() {
    Text("Meus sites bloqueados", color = INK, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun BackNavigationIcon(onBack: () -> Unit) {
    // Tapping the icon calls onBack; this screen does no navigation itself.
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar", tint = MUTED)
    }
}

/**
 * Renders one entry as a card row with a block icon and the domain text; no other field of the
 * item is shown.
 */
@Composable
private fun BlocklistItem(item: BlockedDomainItemDto) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = CARD_BG) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Block, contentDescription = null, modifier = Modifier.size(18.dp), tint = ACCENT)
            Spacer(Modifier.width(12.dp))
            Text(item.domain, color = INK, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}
