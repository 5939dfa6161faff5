/*
 * Shows a learning track of daily lessons, fetched once from the API client, as a progress header
 * followed by one card per lesson. LessonsScreen owns the loaded list and a loading flag. It shows
 * a spinner until the first request ends, then hands the result to ProgressHeader and to one
 * LessonRow per item. Each LessonRow ends with a StatusBadge. Lesson status is a plain string;
 * "completed", "available" and "locked" drive colours, icons and whether a tap navigates or only
 * shows a snackbar.
 */
package app.tordafen.ui.lessons

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.tordafen.data.api.LessonItemDto
import app.tordafen.data.api.LessonsListDto
import app.tordafen.data.api.RetrofitClient

import kotlinx.coroutines.launch

/**
 * Palette shared by every composable below; the private top-level vals keep it local to this
 * screen.
 */
private val INK = Color(0xFF12110F)
private val BG = Color(0xFFF5F3F0)
private val ACCENT = Color(0xFFD97706)
private val MUTED = Color(0xFF78716C)
private val MONEY = Color(0xFF1B5E20)
private val LOCKED = Color(0xFFD8D4CA)

/**
 * onTapLesson receives the lesson's day number, not a list index; showTopBar set to false drops
 * the app bar and, with it, the only back button this screen draws.
 */
@Composable
fun LessonsScreen(
    onBack: () -> Unit,
    onTapLesson: (Int) -> Unit,
    showTopBar: Boolean = true,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held in remember so the client is built once for this composition rather than on every
    // recomposition.
    val api = remember { RetrofitClient.api(context) }
    // Null means either not loaded yet or the fetch failed; the loading flag tells the two apart.
    var data by remember { mutableStateOf<LessonsListDto?>(null) }
    var loading by remember { mutableStateOf(true) }
    val snackbar = remember { SnackbarHostState() }

    // Keyed on Unit, so the request runs once when the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        // On a failed request data stays null, loading still turns false, the content below then
        // shows nothing, and the snackbar tells why.
        runCatching { api.lessonsList() }.onSuccess { data = it }
            .onFailure { scope.launch { snackbar.showSnackbar("Não foi possível carregar a trilha.") } }
        // showSnackbar suspends until the message is dismissed, so launching it in its own
        // coroutine lets loading turn false right away instead of waiting on the snackbar.
        loading = false
    }

    Scaffold(
        topBar = {
            if (showTopBar) {
                TopAppBar(
                    title = { Text("Trilha de aprendizado", color = INK, fontWeight = FontWeight.Bold) },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Text("←", color = INK, fontSize = 18.sp) }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = BG),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = BG,
    ) { padding ->
        if (loading) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = INK) }
            // Ends the content lambda early so the list is not composed while the spinner shows.
            return@Scaffold
        }
        // With loading finished but no data (a failed fetch), the content area is left empty
        // under the snackbar.
        val res = data ?: return@Scaffold

        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header is the first lazy item, so it scrolls away with the lessons rather than
            // staying pinned.
            item { ProgressHeader(res) }
            // Keys are the day numbers, so each day must be unique in the list; LazyColumn rejects
            // duplicate keys, and stable keys keep row identity when the list changes.
            items(res.items, key = { it.day }) { l ->
                LessonRow(
                    l,
                    onClick = {
                        if (l.status == "locked") {
                            // A locked tap never navigates; the message names the blocked day, for
                            // example "dia 5".
                            scope.launch { snackbar.showSnackbar("Continue limpo para liberar o dia ${l.day}") }
                        } else {
                            onTapLesson(l.day)
                        }
                    },
                )
            }
            // Extra space after the last card so it can scroll clear of the bottom edge.
            item { Spacer(Modifier.height(40.dp)) }
        }
    }
}

@Composable
private fun ProgressHeader(data: LessonsListDto) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 2.dp,
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(
                "TRILHA",
                color = ACCENT.copy(alpha = 0.8f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "${data.completedCount} de ${data.totalLessons} lições",
                color = ACCENT,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Spacer(Modifier.height(8.dp))
            // Guards against division by zero; 3 completed of 10 gives 0.3, and a total of 0 gives
            // an empty bar instead of NaN.
            val progress = if (data.totalLessons > 0) data.completedCount.toFloat() / data.totalLessons else 0f
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = ACCENT,
                trackColor = MUTED.copy(alpha = 0.2f),
            )
            Spacer(Modifier.height(10.dp))
            // Only exactly 1 takes the singular, so 0 reads "0 dias limpos".
            Text(
                "${data.currentStreakDays} ${if (data.currentStreakDays == 1) "dia limpo" else "dias limpos"} · 1 lição por dia",
                color = MUTED,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun LessonRow(dto: LessonItemDto, onClick: () -> Unit) {
    // Status strings are compared exactly, so a different case or spelling is not treated as
    // locked.
    val isLocked = dto.status == "locked"
    // "completed" is checked first; any status other than "completed" or "locked" falls through to
    // a white card.
    val bg = when {
        dto.status == "completed" -> MONEY.copy(alpha = 0.08f)
        isLocked -> LOCKED
        else -> Color.White
    }
    val titleColor = if (isLocked) MUTED else INK

    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = bg,
        shadowElevation = 2.dp,
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        if (isLocked) Color.White.copy(alpha = 0.4f) else ACCENT.copy(alpha = 0.5f),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A locked lesson hides its emoji behind the lock glyph.
                Text(if (isLocked) "🔒" else dto.emoji, fontSize = 22.sp)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all leftover width, which keeps the badge pinned at
            // the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "DIA ${dto.day} · ${dto.category.uppercase()}",
                    color = MUTED,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
                Spacer(Modifier.height(2.dp))
                Text(dto.title, color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                Text("${dto.estimatedMinutes} min", color = MUTED, fontSize = 11.sp)
            }
            Spacer(Modifier.width(8.dp))
            StatusBadge(dto.status)
        }
    }
}

@Composable
private fun StatusBadge(status: String) {
    // Any status other than "completed" or "available" gets the lock label with a transparent
    // background.
    val (label, bg, fg) = when (status) {
        "completed" -> Triple("✓", MONEY, Color.White)
        "available" -> Triple("→", INK, ACCENT)
        else -> Triple("🔒", Color.Transparent, MUTED)
    }
    // Only the exact "locked" status draws a bare glyph; an unrecognised status still takes the
    // circle branch below, as a transparent 28dp disc with the lock label.
    if (status == "locked") {
        Text(label, color = fg, fontSize = 16.sp)
    } else {
        Surface(shape = CircleShape, color = bg) {
            Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                Text(label, color = fg, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
