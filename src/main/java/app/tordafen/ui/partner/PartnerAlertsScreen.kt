/*
 * Shows the partner alert history. On first composition it fetches the list once from the API
 * built by RetrofitClient, keeping the result, a loading flag and an error message in three
 * remembered states. The body picks one view from those states in a fixed priority: spinner, error
 * text, empty message or the list. Each list row is drawn by AlertCard, which formats its
 * timestamp through formatDate. Colours are top-level constants, three of them internal so code
 * elsewhere in the module can reuse them.
 */
package app.tordafen.ui.partner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import app.tordafen.data.api.PartnerAlertLogDto
import app.tordafen.data.api.RetrofitClient
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.launch

private val BG = Color(0xFFF5F3F0)
/**
 * INK, MUTED and ACCENT are internal and visible across the module, while BG and CARD stay private
 * to this file.
 */
internal val INK = Color(0xFF12110F)
internal val MUTED = Color(0xFF78716C)
private val CARD = Color.White
internal val ACCENT = Color(0xFFD97706)

@Composable
fun PartnerAlertsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one API instance across recompositions rather than building a new one each
    // time the screen recomposes.
    val api = remember { RetrofitClient.api(ctx) }
    val alerts = remember { mutableStateOf<List<PartnerAlertLogDto>>(emptyList()) }
    // Starts true so the spinner shows before any result arrives; the finally block clears it
    // whether the request succeeded or threw.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the effect runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        scope.launch {
            try {
                // Only the items field of the response is kept; on success error stays null.
                alerts.value = api.partnerAlerts().items
            } catch (e: Exception) {
                // Any exception leads to this fixed message; the exception itself is neither shown
                // nor logged.
                error.value = "Não foi possível carregar os alertas."
            } finally {
                loading.value = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Histórico de alertas") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BG, titleContentColor = INK)
            )
        },
        containerColor = BG
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Branch order matters: after a failure alerts is still empty, and because error is
            // tested before emptiness the error text wins over the empty state.
            when {
                loading.value -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = INK
                )
                error.value != null -> Text(
                    error.value ?: "",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    color = Color(0xFFDC2626)
                )
                alerts.value.isEmpty() -> EmptyAlerts()
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The header is the first lazy item, so it scrolls with the cards; three
                        // alerts give "3 alerta(s) registrados".
                        item {
                            Text(
                                "${alerts.value.size} alerta(s) registrados",
                                color = MUTED,
                                fontSize = 12.sp
                            )
                        }
                        // Keying rows by id ties each row to its alert rather than its position,
                        // and ids must be unique because LazyColumn rejects duplicate keys.
                        items(alerts.value, key = { it.id }) { a ->
                            AlertCard(a)
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun AlertCard(a: PartnerAlertLogDto) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = CARD, shadowElevation = 2.dp) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📢", fontSize = 16.sp)
                Spacer(Modifier.width(8.dp))
                // A null guardianName falls back to a fixed label; weight(1f) gives the name the
                // leftover width, which pushes the channel to the right edge.
                Text(
                    a.guardianName ?: "Padrinho removido",
                    color = INK,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Lowercasing first and then capitalising one letter gives, for example, "SMS" →
                // "Sms".
                Text(
                    a.channel.lowercase().replaceFirstChar { it.uppercase() },
                    color = MUTED,
                    fontSize = 11.sp
                )
            }
            // The spacer and target line appear only when target is non-null, and take(80) keeps
            // at most the first 80 characters.
            a.target?.let {
                Spacer(Modifier.height(6.dp))
                Text(
                    it.take(80),
                    color = INK.copy(alpha = 0.8f),
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(formatDate(a.createdAt), color = MUTED, fontSize = 11.sp)
        }
    }
}

@Composable
private fun EmptyAlerts() {
    // Fills the box and centres both texts. It is reached only when loading finished without error
    // and with zero items.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("Nenhum alerta ainda.", color = INK, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "Quando o app bloquear uma tentativa de acessar uma bet, vai aparecer aqui o histórico das vezes que sugerimos avisar seu padrinho.",
            color = MUTED,
            fontSize = 13.sp
        )
    }
}

/**
 * Reads fixed character positions of an ISO-8601 string, day from 8–9, month from 5–6 and time
 * from 11–15, after moving an instant with a zone to the device's time zone. A string shorter than
 * 16 characters throws inside the try, and the raw input is shown instead.
 */
private fun formatDate(iso: String): String {
    return try {
        // 2026-07-25T22:10:23.000Z → "25/07 19:10" in São Paulo
        val local = runCatching { LocalDateTime.ofInstant(Instant.parse(iso), ZoneId.systemDefault()).toString() }.getOrDefault(iso)
        // Swaps the order so yyyy-MM-dd becomes dd/MM, day first.
        val datePart = local.substring(8, 10) + "/" + local.substring(5, 7)
        // Takes HH:mm, so seconds and fractions never appear in the shown text.
        val timePart = local.substring(11, 16)
        "$datePart $timePart"
    } catch (e: Throwable) { iso }
}
