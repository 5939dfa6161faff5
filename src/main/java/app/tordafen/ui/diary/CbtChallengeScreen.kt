/*
 * Builds a Compose screen where the user types a gambling-related thought, matches it by keyword
 * against a fixed list of cognitive distortions, and lists the challenges saved so far. Every edit
 * of the text field runs identifyDistortion on the new text and stores the result, and a non-null
 * result adds the distortion item to the lazy list. The thought, match, response and saved-list
 * states are created once in CbtChallengeScreen and handed as MutableState objects to
 * DistortionItemContent, so both read and write the same values. The colors declared at the top
 * paint the screen's bars, texts and cards.
 */
package app.tordafen.ui.diary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Normalizer

/**
 * Used by both the Scaffold and the TopAppBar, so the bar and the page share one background.
 */
private val BG = Color(0xFFF5F3F0)
/**
 * INK, ACCENT, MUTED and WARNING are internal rather than private, so other files of this module
 * can reach them, while BG and CARD_BG stay file-private.
 */
internal val INK = Color(0xFF12110F)
internal val ACCENT = Color(0xFFD97706)
internal val MUTED = Color(0xFF78716C)
private val CARD_BG = Color.White
internal val WARNING = Color(0xFFFF6B35)

/**
 * Each entry takes a display name, its keywords, an explanation of the distortion and a
 * first-person reply. Keywords must be lowercase and written without accents, because
 * identifyDistortion folds the input that way before a plain substring check, so a keyword spelled
 * "estratégia" could never match. List order also decides ties and the fallback in
 * identifyDistortion.
 */
private val DISTORTIONS = listOf(
    CognitiveDistortion("Falácia do Jogador",
        listOf("dessa vez", "agora vai", "proxima vez", "hora de ganhar", "sequencia", "ta na hora", "minha vez"),
        "Você acredita que resultados passados influenciam o futuro. Cada aposta é INDEPENDENTE — o cassino não 'deve' nada pra você.",
        "Cada rodada é nova. O resultado anterior não muda a probabilidade. A casa tem a mesma vantagem SEMPRE, não importa quantas vezes eu perdi antes."
    ),
    CognitiveDistortion("Ilusão de Controle",
        listOf("estrategia", "sistema", "metodo", "padrao", "controlar", "sei jogar", "experiencia", "habilidade"),
        "Você acredita que pode influenciar um resultado aleatório. Em jogos de azar, NENHUMA habilidade muda a vantagem da casa.",
        "Não existe sistema que vença a matemática. A casa tem vantagem embutida que nenhuma estratégia elimina. Se existisse, os cassinos já teriam fechado."
    ),
    CognitiveDistortion("Viés de Confirmação",
        listOf("ganhei", "lucro", "deu certo", "tava certo", "sabia", "mandei bem"),
        "Você lembra das vezes que ganhou e esquece das perdas. No total, você SEMPRE perde mais do que ganha.",
        "Estou lembrando só das vitórias e ignorando as derrotas. Se somar TUDO — ganhos e perdas — o saldo é negativo. Sempre."
    ),
    CognitiveDistortion("Pensamento Mágico",
        listOf("sorte", "pressentimento", "sonhei", "sinal", "intuicao", "sentimento", "palpite"),
        "Você acredita que forças sobrenaturais ou pressentimentos influenciam o resultado. Aleatoriedade não responde a desejos.",
        "Sorte não é algo que se controla ou acumula. Resultados são aleatórios. Meu pressentimento não muda a matemática."
    ),
    CognitiveDistortion("Minimização",
        listOf("so mais uma", "ultima vez", "pouco dinheiro", "tanto faz", "nao faz mal", "so hoje", "so um pouquinho"),
        "Você minimiza o impacto da aposta ('é só R$20'). Mas somando todas as 'só mais uma', o prejuízo é enorme.",
        "Não existe 'só mais uma'. Cada aposta alimenta o ciclo. R$20 hoje + R$20 amanhã = centenas por mês. E o dano emocional não tem preço."
    ),
    CognitiveDistortion("Recuperar Perdas (Chasing)",
        listOf("recuperar", "tirar o prejuizo", "empatar", "devolver", "voltar ao zero", "cobrir"),
        "Você aposta mais pra recuperar o que perdeu. Isso AUMENTA o prejuízo porque a casa continua com vantagem.",
        "Tentar recuperar perdas apostando mais é como apagar fogo com gasolina. A única forma de parar de perder é parar de apostar."
    ),
    CognitiveDistortion("Pensamento Tudo-ou-Nada",
        listOf("ja perdi tudo", "tanto faz agora", "nao tenho mais nada", "fodeu", "dane-se"),
        "Você acha que como já perdeu, não faz diferença perder mais. Mas SEMPRE dá pra piorar — e SEMPRE dá pra parar.",
        "Sempre tenho algo a perder: minha saúde mental, meus relacionamentos, meu futuro. Parar agora é a melhor decisão que posso tomar."
    ),
)

/**
 * onBack is wired only to the back icon in the top bar.
 */
@Composable
fun CbtChallengeScreen(onBack: () -> Unit) {
    // The four states are kept as MutableState objects, not only as delegates, because
    // DistortionItemContent receives the objects themselves. The delegated locals below read the
    // same state, so a change made through those objects recomposes this screen.
    val thoughtState = remember { mutableStateOf("") }
    val matchedDistortionState = remember { mutableStateOf<CognitiveDistortion?>(null) }
    val userResponseState = remember { mutableStateOf("") }
    val savedChallengesState = remember { mutableStateOf(listOf<SavedChallenge>()) }
    var thought by thoughtState
    var matchedDistortion by matchedDistortionState
    val savedChallenges by savedChallengesState
    var showInfo by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar", tint = INK) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BG)
            )
        },
        containerColor = BG
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item { cbtHeader() }
            item { cbtIntro() }

            // Step 1: Describe the thought
            item {
                // Each keystroke stores the text and recomputes the match. An empty or unmatched
                // text yields null, which removes the step 2 item on the next recomposition.
                thoughtInput(thought = thought, onChange = {
                    thought = it
                    matchedDistortion = identifyDistortion(it)
                })
            }

            // Step 2: Show distortion identification; saving there clears the thought and the
            // match, which drops this item. The item checks the match again, because it can
            // recompose before the list drops it.
            if (matchedDistortion != null) {
                item {
                    if (matchedDistortionState.value != null) {
                        // The value built from the four states is invoked with this item's
                        // LazyItemScope as its argument.
                        DistortionItemContent(matchedDistortionState, userResponseState, savedChallengesState, thoughtState)(this)
                    }
                }
            }

            // Step 3: Past challenges
            if (savedChallenges.isNotEmpty()) {
                item { savedChallengesHeader(count = savedChallenges.size) }
                // The list is shown reversed, so its last element becomes the first card. No key
                // is given, so rows are tracked by position.
                items(savedChallenges.reversed()) { challenge ->
                    savedChallengeCard(challenge)
                }
            }

            item { cbtEducationSection() }
        }
    }
}

// Picks the distortion with the most matching keywords; if none match, falls back to
// the first distortion having a keyword word of at least four letters in the text.
private fun identifyDistortion(text: String): CognitiveDistortion? {
    // Case and accents are folded, so "estratégia" contains the keyword "estrategia".
    val lower = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
    // maxByOrNull keeps the first of equal counts, so list order breaks ties: in "sorte e
    // sistema", Ilusão de Controle and Pensamento Mágico each count one, and Ilusão wins. With
    // zero matches it still returns the first entry, which takeIf turns into null. The fallback
    // can only succeed through multi-word keywords, since a one-word keyword that failed whole
    // fails again: "proxima rodada" matches nothing whole, but "proxima" from "proxima vez" picks
    // Falácia do Jogador, while "vez" is too short. Substring checks also match inside longer
    // words.
    return DISTORTIONS.maxByOrNull { distortion ->
        distortion.keywords.count { keyword -> keyword in lower }
    }?.takeIf { distortion ->
        distortion.keywords.any { keyword -> keyword in lower }
    } ?: DISTORTIONS.firstOrNull { distortion ->
        distortion.keywords.any { keyword ->
            keyword.split(" ").any { word -> word in lower && word.length >= 4 }
        }
    }
}

@Composable
private fun cbtHeader() {
    // The label and the title stack with no spacing between them.
    Column {
        Text("DESAFIAR PENSAMENTO", color = ACCENT, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
        Text("Questione a fissura", color = INK, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
private fun cbtIntro() {
    // Sits above the input as a fixed explanation and holds no state.
    Text(
        "A fissura vem disfarçada de pensamento lógico. Escreva o que está passando pela sua cabeça: " +
            "o app aponta a distorção por trás dele e te ajuda a responder com a razão.",
        color = MUTED, fontSize = 13.sp, lineHeight = 18.sp
    )
}

@Composable
private fun thoughtInput(thought: String, onChange: (String) -> Unit) {
    Column {
        Text("1. O que você está pensando?", color = INK, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = thought,
            onValueChange = { onChange(it.take(500)) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Ex.: só mais uma e eu paro", color = MUTED) },
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = INK, unfocusedTextColor = INK, focusedBorderColor = ACCENT),
        )
    }
}

@Composable
private fun savedChallengesHeader(count: Int) {
    // Shown only while at least one challenge is saved, and count is the size of the whole list.
    Text("DESAFIOS SALVOS ($count)", color = MUTED, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
}

@Composable
private fun savedChallengeCard(challenge: SavedChallenge) {
    // Each saved challenge becomes a white rounded card holding, from top to bottom, the
    // distortion label, the quoted thought and the response.
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), color = CARD_BG, shadowElevation = 2.dp) {
        Column(Modifier.padding(16.dp)) {
            Text(challenge.distortion, color = WARNING, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            // The thought is wrapped in literal quote marks and set in italics to set it apart
            // from the response below it.
            Text("\"${challenge.thought}\"", color = MUTED, fontSize = 13.sp, fontStyle = FontStyle.Italic)
            Spacer(Modifier.height(6.dp))
            Text(challenge.rationalResponse, color = INK, fontSize = 13.sp)
        }
    }
}

@Composable
private fun cbtEducationSection() {
    // The bottom padding leaves empty space after the final item of the list, which is always this
    // section.
    Column(Modifier.padding(bottom = 32.dp)) {
        Text("Por que funciona?", color = INK, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
            "A terapia cognitivo-comportamental (TCC) é o tratamento com mais evidência para o jogo " +
                "compulsivo. Nomear a distorção tira a força dela: o pensamento deixa de ser uma ordem " +
                "e vira só um pensamento.",
            color = MUTED, fontSize = 12.sp, lineHeight = 17.sp
        )
    }
}
