/*
 * Shows one day's lesson, loaded from the API, and lets the user answer its optional quiz and mark
 * the lesson complete. LessonDetailScreen holds all the state and passes plain values down to the
 * private card composables, which only draw. QuizCard sends taps back through onSelect. A
 * LaunchedEffect keyed on day fills detail or error and then clears loading, and the Scaffold body
 * picks the spinner, the error text or the lesson from those three values. Completion posts the
 * chosen index, and only a successful reply switches the screen to its answered and completed
 * state.
 */
package app.tordafen.ui.lessons

import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.data.api.CompleteLessonDto
import app.tordafen.data.api.LessonDetailDto
import app.tordafen.data.api.RetrofitClient
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Shared palette for every card here: INK for text, ACCENT for highlights and the selected option,
 * MONEY for done and correct, ERR for load errors and a wrong pick, and MUTED for labels and faint
 * fills.
 */
private val BG = Color(0xFFF5F3F0)
private val INK = Color(0xFF12110F)
private val ACCENT = Color(0xFFD97706)
private val MUTED = Color(0xFF78716C)
private val MONEY = Color(0xFF1B5E20)
private val ERR = Color(0xFFDC2626)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LessonDetailScreen(day: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built once for this screen and reused by both the lesson load and the completion request.
    val api = remember { RetrofitClient.api(context) }

    // The when in the Scaffold body reads these three together. loading starts true, so the
    // spinner shows until the first request settles.
    var detail by remember { mutableStateOf<LessonDetailDto?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // quiz state, for this day's lesson only
    var quizChoice by remember(day) { mutableStateOf<Int?>(null) }
    var quizSubmitted by remember(day) { mutableStateOf(false) }
    var quizCorrect by remember(day) { mutableStateOf<Boolean?>(null) }
    // completed chooses between the submit button and the green banner. submitting blocks a second
    // completion request while one is in flight.
    var completed by remember(day) { mutableStateOf(false) }
    var submitting by remember(day) { mutableStateOf(false) }

    // Keyed on day, so the load restarts when the day changes, and the coroutine is cancelled when
    // the screen leaves composition.
    LaunchedEffect(day) {
        runCatching { api.lessonDetail(day) }
            .onSuccess {
                detail = it
                // A non-null progress means the server already holds a completion, so the screen
                // opens in its finished state. quizSubmitted follows whether an answer was stored.
                // A lesson completed without a stored answer keeps the quiz unrevealed, because
                // correctIndex and explanation reach QuizCard only when quizSubmitted is true.
                if (it.progress != null) {
                    completed = true
                    quizChoice = it.progress.quizChoice
                    quizCorrect = it.progress.quizCorrect
                    quizSubmitted = it.progress.quizChoice != null
                }
            }
            .onFailure { error = "Não foi possível carregar essa lição." }
        // Runs after either outcome, so the spinner does not outlive the request.
        loading = false
    }

    Scaffold(
        containerColor = BG,
        topBar = {
            TopAppBar(
                title = { Text("Lição $day", color = INK, fontWeight = FontWeight.ExtraBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Voltar",
                            tint = INK
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BG)
            )
        }
    ) { inner ->
        when {
            // Order matters here. Loading wins over everything, then an error, and only then the
            // lesson. With loading false, error null and detail null, nothing is drawn.
            loading -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = INK)
            }
            error != null -> Box(Modifier.fillMaxSize().padding(inner).padding(24.dp), contentAlignment = Alignment.Center) {
                Text(error!!, color = ERR, fontWeight = FontWeight.Bold)
            }
            detail != null -> {
                // detail is a delegated state, so it is read once into d. The branch condition has
                // just shown it is non-null.
                val d = detail!!
                Column(
                    Modifier
                        .padding(inner)
                        .padding(horizontal = 20.dp)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Spacer(Modifier.height(4.dp))

                    // Hero
                    Hero(d)

                    // Body
                    BodyCard(d.body)

                    // Takeaway
                    TakeawayCard(d.takeaway)

                    // Action
                    ActionCard(d.action)

                    // Quiz
                    d.quiz?.let { q ->
                        QuizCard(
                            question = q.question,
                            options = q.options,
                            selected = quizChoice,
                            submitted = quizSubmitted,
                            correctIndex = q.correctIndex.takeIf { quizSubmitted },
                            explanation = q.explanation.takeIf { quizSubmitted },
                            onSelect = { idx -> if (!quizSubmitted) quizChoice = idx }
                        )
                    }

                    // Submit button
                    if (!completed) {
                        // Without a quiz the button is always usable; with one, an option must be
                        // picked first. For example, a quiz with four options and no tap yet gives
                        // canSubmit false and a disabled button.
                        val canSubmit = d.quiz == null || quizChoice != null
                        // The submitting check inside onClick stops a second tap that lands before
                        // recomposition applies enabled = false.
                        Button(
                            onClick = {
                                if (submitting) return@Button
                                submitting = true
                                scope.launch {
                                    // quizChoice is null when the lesson has no quiz, so the same
                                    // request body serves both "mark as read" and "send answer".
                                    val req = CompleteLessonDto(quizChoice)
                                    runCatching { api.lessonComplete(day, req) }
                                        .onSuccess {
                                            // Setting quizSubmitted makes the takeIf calls above
                                            // pass correctIndex and explanation to QuizCard.
                                            // QuizCard then colours the answer and locks the
                                            // options. quizCorrect takes the server's verdict.
                                            quizSubmitted = true
                                            quizCorrect = it.quizCorrect
                                            completed = true
                                        }
                                        .onFailure {
                                            // Leaving the screen cancels the request; that is no
                                            // failure to tell of.
                                            if (it is CancellationException) throw it
                                            // Only a completion the server recorded shows as
                                            // done, so the button stays for another try.
                                            Toast.makeText(context, "Não foi possível salvar. Tente de novo.", Toast.LENGTH_SHORT).show()
                                        }
                                    // This is reset on both paths. After a success the button is
                                    // already gone at this point, because completed is now true.
                                    submitting = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(54.dp),
                            shape = RoundedCornerShape(20.dp),
                            enabled = canSubmit && !submitting,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = INK,
                                contentColor = ACCENT
                            )
                        ) {
                            // The label uses the same quiz check as canSubmit: no quiz means a
                            // read confirmation, otherwise an answer submission.
                            Text(
                                if (d.quiz == null) "Marcar como lida" else "Enviar resposta",
                                fontWeight = FontWeight.ExtraBold, fontSize = 14.sp, letterSpacing = 1.sp
                            )
                        }
                    } else {
                        // Shown once completed is true, whether it came from loaded progress or a
                        // successful request. The banner has no action.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(20.dp),
                            color = MONEY
                        ) {
                            Row(
                                modifier = Modifier.padding(vertical = 14.dp).fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("✓", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.width(8.dp))
                                Text("LIÇÃO CONCLUÍDA", color = Color.White,
                                    fontWeight = FontWeight.ExtraBold, fontSize = 13.sp, letterSpacing = 1.sp)
                            }
                        }
                    }

                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * Stacks the emoji, a pill with the uppercased category and minutes, and the centred title. For
 * example, category "renda" with 5 minutes shows "RENDA · 5 min".
 */
@Composable
private fun Hero(d: LessonDetailDto) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        Text(d.emoji, fontSize = 72.sp)
        Spacer(Modifier.height(8.dp))
        Surface(shape = CircleShape, color = ACCENT) {
            Text(
                "${d.category.uppercase()} · ${d.estimatedMinutes} min",
                color = INK, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            d.title,
            color = INK,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 26.sp,
            textAlign = TextAlign.Center,
            lineHeight = 30.sp
        )
    }
}

@Composable
private fun BodyCard(body: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The body is plain text laid out line by line. Each "\n"-separated line becomes its
            // own item, with trailing spaces dropped. A blank line yields a 2dp spacer, which
            // together with the column's 8dp spacing on each side makes a paragraph gap.
            body.split("\n").forEach { line ->
                val t = line.trimEnd()
                if (t.isBlank()) {
                    Spacer(Modifier.height(2.dp))
                } else if (t.startsWith("• ") || t.startsWith("- ")) {
                    // Only lines that begin exactly with "• " or "- " become bullets. Leading
                    // spaces are not trimmed, so "  - item" stays plain text.
                    Row {
                        Text("•  ", color = INK, fontSize = 15.sp)
                        // Both prefixes are removed in turn, so "- Poupe" shows as "Poupe" after
                        // the drawn dot, and "• - x" loses both markers.
                        Text(
                            t.removePrefix("• ").removePrefix("- "),
                            color = INK,
                            fontSize = 15.sp,
                            lineHeight = 22.sp
                        )
                    }
                } else {
                    Text(
                        t,
                        color = INK,
                        fontSize = 15.sp,
                        lineHeight = 22.sp
                    )
                }
            }
        }
    }
}

/**
 * Puts the takeaway text in an accent-coloured card under a fixed "LEMBRE" label, in bold so it
 * stands apart from the body.
 */
@Composable
private fun TakeawayCard(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = ACCENT,
        shadowElevation = 2.dp
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                "LEMBRE",
                color = INK, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text,
                color = INK,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 21.sp
            )
        }
    }
}

/**
 * White card with a 1dp ink border. The border uses the same rounded shape as the Surface, so the
 * outline follows its corners. The text sits under the muted "HOJE VOCÊ VAI" label.
 */
@Composable
private fun ActionCard(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth().border(1.dp, INK, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                "HOJE VOCÊ VAI",
                color = MUTED, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text,
                color = INK,
                fontSize = 15.sp,
                lineHeight = 21.sp
            )
        }
    }
}

/**
 * Holds no state of its own: the selection and the reveal arrive as parameters, and taps go out
 * through onSelect, so the caller owns the quiz state. The caller passes correctIndex and
 * explanation as null until submission, which keeps the answer hidden.
 */
@Composable
private fun QuizCard(
    question: String,
    options: List<String>,
    selected: Int?,
    submitted: Boolean,
    correctIndex: Int?,
    explanation: String?,
    onSelect: (Int) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "QUIZ",
                color = ACCENT, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp
            )
            Text(
                question,
                color = INK,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                lineHeight = 22.sp
            )
            options.forEachIndexed { idx, opt ->
                val isSelected = selected == idx
                val isCorrect = correctIndex == idx
                // A wrong pick needs a known correct index that differs from the chosen one. A
                // correct pick has selected equal to correctIndex, so it never counts as wrong.
                val isWrongPick = submitted && isSelected && correctIndex != null && correctIndex != idx

                // Colour precedence is correct, then wrong pick, then selected. For example, with
                // options 0 to 2, selected 1 and correctIndex 2 after submission, option 2 turns
                // green, option 1 red, and option 0 stays faint. Before submission correctIndex is
                // null, so only option 1 turns accent.
                val bg = when {
                    submitted && isCorrect -> MONEY
                    isWrongPick -> ERR
                    isSelected -> ACCENT
                    else -> MUTED.copy(alpha = 0.1f)
                }
                // Every highlighted state uses white text; only plain options keep INK.
                val fg = when {
                    submitted && isCorrect -> Color.White
                    isWrongPick -> Color.White
                    isSelected -> Color.White
                    else -> INK
                }

                // Clicks are switched off after submission, matching the quizSubmitted guard in
                // the caller's onSelect.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !submitted) { onSelect(idx) },
                    shape = RoundedCornerShape(10.dp),
                    color = bg
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Bold marks the user's pick and, once revealed, the correct answer. The
                        // weight lets the text fill the row and pushes any mark to the right edge.
                        Text(
                            opt,
                            color = fg,
                            fontSize = 14.sp,
                            fontWeight = if (isSelected || isCorrect) FontWeight.Bold else FontWeight.Medium,
                            modifier = Modifier.weight(1f)
                        )
                        // The ✓ check comes first, so the ✗ branch only runs for a selected option
                        // that is not the correct one.
                        if (submitted && isCorrect) {
                            Text("✓", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        } else if (submitted && isSelected) {
                            Text("✗", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            // Drawn only when an explanation is passed, which the caller does only after
            // submission.
            explanation?.let {
                Spacer(Modifier.height(4.dp))
                Surface(shape = RoundedCornerShape(10.dp), color = MUTED.copy(alpha = 0.1f)) {
                    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                        Text(
                            "EXPLICAÇÃO",
                            color = MUTED, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            it,
                            color = INK,
                            fontSize = 13.sp,
                            lineHeight = 18.sp
                        )
                    }
                }
            }
        }
    }
}
