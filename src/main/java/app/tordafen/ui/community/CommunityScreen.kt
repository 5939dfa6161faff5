package app.tordafen.ui.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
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
import app.tordafen.data.api.CommunityPostDto
import app.tordafen.data.api.CreateCommunityPostDto
import app.tordafen.data.api.ReportCommunityPostDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.ui.theme.acid
import app.tordafen.ui.theme.blood
import app.tordafen.ui.theme.muted
import app.tordafen.ui.theme.paper
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.launch

internal val TEXT = Color(0xFF44403C)
internal val PURPLE_GLOW = Color(0xFF7C3AED)

/** Why a post is reported: what the dialog shows, and the reason code that is sent. */
enum class ReportReason(val emoji: String, val label: String, val code: String) {
    SPAM("📢", "Spam ou propaganda", "SPAM"),
    GAMBLING("🎰", "Incentiva apostas", "GAMBLING_PROMOTION"),
    OFFENSIVE("🤬", "Ofensivo ou assédio", "HARASSMENT"),
    SELF_HARM("🆘", "Risco de autolesão", "SELF_HARM"),
    OTHER("❓", "Outro motivo", "OTHER"),
}

/** Post types: the code that is sent, and the label a card shows. */
private val POST_TYPES = listOf("VITORIA" to "🏆 Vitória", "DESABAFO" to "💬 Desabafo", "APOIO" to "🤝 Apoio")

/**
 * The community feed. [embedded] is true where the screen is opened over the app and shows its back
 * arrow; the Comunidade tab passes false and its bottom bar takes over navigation.
 */
@Composable
fun CommunityScreen(onBack: () -> Unit, embedded: Boolean = true) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { RetrofitClient.api(context) }
    val posts = remember { mutableStateOf<List<CommunityPostDto>>(emptyList()) }
    val cursor = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    val type = remember { mutableStateOf(POST_TYPES[0].first) }
    val reportingPost = remember { mutableStateOf<CommunityPostDto?>(null) }

    // A null cursor loads the first page and replaces the list; a cursor appends the next page.
    fun load(next: String?) = scope.launch {
        runCatching { api.communityFeed(next) }
            .onSuccess { page ->
                posts.value = if (next == null) page.items else posts.value + page.items
                cursor.value = page.nextCursor
                error.value = null
            }
            .onFailure { error.value = it.message ?: "Erro ao carregar a comunidade" }
    }
    LaunchedEffect(Unit) { load(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Comunidade", fontWeight = FontWeight.ExtraBold) },
                navigationIcon = { if (embedded) NavigationIconContent(onBack)() },
            )
        },
        containerColor = paper,
    ) { padding ->
        val items = posts.value
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = draft.value,
                        onValueChange = { draft.value = it.take(500) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Compartilhe com a comunidade (anônimo)") },
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        POST_TYPES.forEach { (code, label) ->
                            FilterChip(type.value == code, { type.value = code }, label = { Text(label, fontSize = 12.sp) })
                        }
                    }
                    // A blank post cannot be sent; on success the new post goes to the top.
                    Button(
                        onClick = {
                            scope.launch {
                                runCatching { api.communityCreatePost(CreateCommunityPostDto(draft.value.trim(), type.value)) }
                                    .onSuccess { posts.value = listOf(it) + posts.value; draft.value = "" }
                                    .onFailure { error.value = it.message ?: "Erro ao publicar" }
                            }
                        },
                        enabled = draft.value.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Publicar") }
                }
            }
            error.value?.let { item { ErrorBannerItem(it)(this) } }
            items(
                items.size,
                key = { items[it].id },
                contentType = ItemContentTypeLookup(NullContentType, items),
            ) { PostItemContent(items, scope, api, posts, reportingPost)(this, it) }
            cursor.value?.let { next ->
                item { TextButton(onClick = { load(next) }, Modifier.fillMaxWidth()) { Text("Carregar mais") } }
            }
        }
    }

    reportingPost.value?.let { post -> ReportDialog(post, onDismiss = { reportingPost.value = null }) { reason ->
        reportingPost.value = null
        scope.launch {
            // A hidden answer means the post left the feed, so it leaves the list too.
            runCatching { api.communityReportPost(post.id, ReportCommunityPostDto(reason.code)) }
                .onSuccess { r -> if (r.hidden) posts.value = posts.value.filter { it.id != post.id } }
                .onFailure { error.value = it.message ?: "Erro ao denunciar" }
        }
    } }
}

@Composable
private fun ReportDialog(post: CommunityPostDto, onDismiss: () -> Unit, onSend: (ReportReason) -> Unit) {
    val selected = remember(post.id) { mutableIntStateOf(-1) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Denunciar post") },
        text = { Column { ReportReason.entries.forEachIndexed { i, r -> ReportReasonRow(r, i, selected) } } },
        confirmButton = {
            TextButton(onClick = { onSend(ReportReason.entries[selected.value]) }, enabled = selected.value >= 0) { Text("Enviar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}

@Composable
fun ErrorBanner(message: String) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), color = blood.copy(alpha = 0.1f)) {
        Text(message, Modifier.padding(12.dp), color = blood, fontSize = 13.sp)
    }
}

/** One post: handle, content, type and time, with the heart count; delete and report only when given. */
@Composable
fun PostCard(dto: CommunityPostDto, onHeart: () -> Unit, onDelete: (() -> Unit)?, onReport: (() -> Unit)?) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), color = Color.White, shadowElevation = 2.dp) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(dto.anonHandle, color = TEXT, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(POST_TYPES.find { it.first == dto.type }?.second ?: dto.type, color = PURPLE_GLOW, fontSize = 11.sp)
            }
            // The server's instant, in the phone's time zone.
            val local = runCatching { LocalDateTime.ofInstant(Instant.parse(dto.createdAt), ZoneId.systemDefault()).toString() }.getOrDefault(dto.createdAt)
            Text(local.take(16).replace('T', ' '), color = muted, fontSize = 10.sp)
            Spacer(Modifier.padding(4.dp))
            Text(dto.content, color = TEXT, fontSize = 14.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onHeart) {
                    Text("${if (dto.heartedByMe) "❤️" else "🤍"} ${dto.heartsCount}", color = if (dto.heartedByMe) blood else TEXT)
                }
                Spacer(Modifier.weight(1f))
                onReport?.let { TextButton(onClick = it) { Text("Denunciar", color = muted, fontSize = 12.sp) } }
                onDelete?.let { TextButton(onClick = it) { Text("Apagar", color = acid, fontSize = 12.sp) } }
            }
        }
    }
}
