package app.tordafen.ui.diary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val BG = Color(0xFFF5F3F0)
private val INK = Color(0xFF12110F)
private val ACCENT = Color(0xFFD97706)
private val MUTED = Color(0xFF78716C)
private val CARD_BG = Color.White
private val WARNING = Color(0xFFFF6B35)

/**
 * Keywords are lowercase and accent-free, and are matched as plain substrings of the lowercased
 * thought. List order decides ties and the fallback pick, so reordering entries changes results.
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

@Composable
fun CbtChallengeScreen(onBack: () -> Unit) {
    var thought by remember { mutableStateOf("") }
    var matchedDistortion by remember { mutableStateOf<CognitiveDistortion?>(null) }
    var userResponse by remember { mutableStateOf("") }
    // Held with remember, not rememberSaveable, so saved challenges are lost when the screen
    // leaves composition or on a configuration change.
    var savedChallenges by remember { mutableStateOf(listOf<SavedChallenge>()) }
    var showInfo by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { IconButton(onClick = onBack) {} },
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
                // Reclassifies on every keystroke. Clearing the text yields null and hides step 2,
                // but userResponse is kept for when a distortion matches again.
                thoughtInput(thought = thought, onChange = {
                    thought = it
                    matchedDistortion = identifyDistortion(it)
                })
            }

            // Step 2: Show distortion identification
            if (matchedDistortion != null) {
                item {
                    distortionFeedback(
                        distortion = matchedDistortion,
                        userResponse = userResponse,
                        onResponseChange = { userResponse = it },
                        onSave = {
                            savedChallenges = savedChallenges + SavedChallenge(
                                distortion = matchedDistortion!!.type,
                                thought = thought,
                                counterThought = userResponse
                            )
                            thought = ""
                            matchedDistortion = null
                            userResponse = ""
                        }
                    )
                }
            }

            // Step 3: Past challenges
            if (savedChallenges.isNotEmpty()) {
                item { savedChallengesHeader(count = savedChallenges.size) }
                // Challenges are appended at the end, so reversing shows the newest first.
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
    // Only case is folded. Accented input such as "estratégia" does not contain the keyword
    // "estrategia".
    val lower = text.lowercase()
    // maxByOrNull keeps the first of equal counts, so ties go to the earlier list entry. The
    // takeIf drops a zero-count winner so the fallback can run. Example: "vou recuperar" counts 1
    // for Chasing and 0 elsewhere, so Chasing wins.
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

data class CognitiveDistortion(
    val type: String,
    val keywords: List<String>,
    val description: String,
    val counterThought: String
)

data class SavedChallenge(
    val distortion: String,
    val thought: String,
    val counterThought: String
)
