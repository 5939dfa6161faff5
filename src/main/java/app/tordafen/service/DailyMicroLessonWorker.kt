/*
 * Posts one educational notification per run, taking lessons from a fixed private list in order
 * and starting over after the last one. doWork first checks that an auth token exists and that
 * notifications are enabled, and stops early if either check fails. Otherwise it advances a
 * persisted index, picks that lesson and posts it with a fixed notification id, so a newer lesson
 * replaces an older one that is still showing. How often this runs depends on whoever enqueues the
 * worker.
 */
package app.tordafen.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.tordafen.MainActivity
import app.tordafen.TordaFenApp
import app.tordafen.data.auth.AuthStore
import android.util.Log

/**
 * Worker diário que envia uma micro-aula educativa como notificação local.
 *
 * As micro-aulas são enviadas em sequência circular; o índice da última
 * enviada fica salvo nas SharedPreferences "micro_lessons".
 */
class DailyMicroLessonWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * Constants shared by every run of the worker.
     */
    companion object {
        private const val TAG = "PactoMicroLesson"
        /**
         * A single fixed id means each notify call replaces the previous micro-lesson notification
         * instead of stacking a new one.
         */
        private const val NOTIF_ID = 9302
    }

    /**
     * Always returns success, including on the early exits, so WorkManager never retries or backs
     * off because of this method.
     */
    override suspend fun doWork(): Result {
        val token = AuthStore.get(applicationContext).tokenBlocking()
        // With no stored token the run ends before the index moves, so the next lesson is not used
        // up while the user is signed out.
        if (token.isNullOrBlank()) return Result.success()
        // The same reasoning applies to disabled notifications: the lesson that would have been
        // skipped is still the next one shown once they are enabled again.
        if (!NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) return Result.success()

        val prefs = applicationContext.getSharedPreferences("micro_lessons", Context.MODE_PRIVATE)
        // A default of -1 makes the first run pick index 0.
        val lastIdx = prefs.getInt("last_lesson_index", -1)
        // The modulo wraps the index. With the 30 lessons below, a stored 29 gives (29 + 1) % 30 =
        // 0. If the list shrinks, an old, larger index still lands in range; for example, 29 with
        // 10 lessons gives 0. The list must stay non-empty because its size is the divisor.
        val nextIdx = (lastIdx + 1) % MICRO_LESSONS.size
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The index is saved before posting, so a failed notify still counts as a sent lesson.
        prefs.edit().putInt("last_lesson_index", nextIdx).apply()

        val lesson = MICRO_LESSONS[nextIdx]

        // SINGLE_TOP reuses an existing MainActivity at the top of the stack, and NEW_TASK lets
        // the activity start from outside any activity context.
        val mainIntent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // A constant request code with the same intent gives back the same PendingIntent each run.
        // UPDATE_CURRENT refreshes its extras, and IMMUTABLE is required for PendingIntents from
        // Android 12 on.
        val piOpen = PendingIntent.getActivity(applicationContext, 20, mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The channel id comes from the application class. On Android 8 and later, a post to a
        // channel that has not been created is not displayed.
        val notif = NotificationCompat.Builder(applicationContext, TordaFenApp.CHANNEL_MICRO_LESSON)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(lesson.title)
            .setContentText(lesson.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(lesson.body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(piOpen)
            .setGroup("micro_lessons")
            .build()

        // runCatching swallows any exception from notify, such as a SecurityException when the
        // runtime notification permission is missing. The log and success below follow either way.
        runCatching { NotificationManagerCompat.from(applicationContext).notify(NOTIF_ID, notif) }

        // The index is shown 1-based, so index 0 logs as lesson #1.
        Log.i(TAG, "Micro-aula #${nextIdx + 1} enviada: ${lesson.title}")
        return Result.success()
    }
}

/** Conteúdo de uma micro-aula */
private data class MicroLesson(val title: String, val body: String)

/**
 * Lesson order here is the order users receive them. Inserting or removing entries shifts which
 * lesson a stored index points to.
 */
private val MICRO_LESSONS = listOf(
    MicroLesson(
        "Dopamina: o combustível da fissura",
        "Seu cérebro libera dopamina só de ESPERAR o resultado — nem precisa ganhar. Cada dia sem apostar, esse circuito enfraquece. Você tá destrenando o vício agora."
    ),
    MicroLesson(
        "A onda de fissura dura 90 segundos",
        "Estudos mostram que o pico da fissura dura cerca de 90 segundos. Se você aguentar essa onda, ela passa. Use o botão de pânico se precisar."
    ),
    MicroLesson(
        "A casa SEMPRE ganha — a matemática prova",
        "Com house edge de 3-6%, a cada R$1.000 apostados você perde R$30-60 garantidos. Não existe estratégia que mude isso. A única aposta que ganha é a que não se faz."
    ),
    MicroLesson(
        "\"Quase ganhei\" é design, não sorte",
        "Slots são PROGRAMADOS pra mostrar \"quase acertos\". Isso libera mais dopamina que perder feio — e te faz apostar de novo. É manipulação, não destino."
    ),
    MicroLesson(
        "Seus gatilhos têm horário",
        "A maioria dos jogadores sente mais fissura entre 20h-23h. Identifique seus horários de risco e planeje atividades alternativas pra esses momentos."
    ),
    MicroLesson(
        "R$50/dia = R$18.250/ano",
        "Some quanto você apostava por dia e multiplique por 365. Esse número é real. Agora pense: o que você faria com esse dinheiro?"
    ),
    MicroLesson(
        "Recaída não é fracasso",
        "Estudos mostram que a maioria das recuperações têm recaídas. O que importa é voltar. Cada tentativa fortalece os caminhos neurais da resistência."
    ),
    MicroLesson(
        "O cérebro leva 21 dias pra mudar",
        "Após ~21 dias sem reforço (apostar), a fissura cai pela metade. Em 90 dias, os circuitos de dopamina já se recalibraram significativamente."
    ),
    MicroLesson(
        "Falácia do jogador: cada rodada é nova",
        "\"Perdi 5 vezes, agora VAI sair\" — isso é uma distorção cognitiva chamada falácia do jogador. Cada rodada é INDEPENDENTE. A máquina não \"deve\" nada."
    ),
    MicroLesson(
        "Contar pra alguém reduz a fissura em 40%",
        "Pesquisas mostram que verbalizar a vontade de apostar reduz sua intensidade. Fale com seu padrinho, amigo, ou ligue pro CVV (188). Não enfrente sozinho."
    ),
    MicroLesson(
        "Exercício físico: antídoto natural",
        "30 minutos de exercício liberam endorfina e regulam a dopamina naturalmente. Quando a fissura bater, tente uma caminhada rápida."
    ),
    MicroLesson(
        "Dinheiro investido vs apostado",
        "R$500/mês em CDB a 13% a.a. vira R$124 mil em 10 anos. Os mesmos R$500 apostados viram R$0 (na verdade, dívida). A diferença é a direção."
    ),
    MicroLesson(
        "Propaganda de bet é engenharia social",
        "Influencers de aposta são PAGOS pra mostrar só as vitórias. Eles ganham com seu depósito, não com sua vitória. Você é o produto, não o cliente."
    ),
    MicroLesson(
        "Ilusão de controle: você não manda na sorte",
        "\"Eu tenho uma estratégia\" — em jogos de azar, NENHUMA habilidade muda o resultado. Se funcionasse, cassinos já teriam falido."
    ),
    MicroLesson(
        "O custo invisível do estresse",
        "Além do dinheiro, apostas causam ansiedade crônica, insônia, e problemas de relacionamento. Recuperação não é só financeira — é saúde mental."
    ),
    MicroLesson(
        "Gatilho + plano = proteção",
        "Identifique 3 gatilhos (salário, tédio, futebol) e crie 1 ação automática pra cada. Ex: \"Recebi salário → transfiro 30% pro CDB antes de pensar\"."
    ),
    MicroLesson(
        "Seu eu futuro agradece",
        "Daqui a 1 ano, você vai olhar pra trás e ter orgulho de ter parado HOJE. Cada dia limpo é um presente pro seu eu futuro."
    ),
    MicroLesson(
        "Variância não é habilidade",
        "\"Mas eu ganhei ontem!\" — ganhos pontuais são variância (flutuação aleatória). A expectativa matemática é SEMPRE negativa. Em 1000 apostas, você perde."
    ),
    MicroLesson(
        "CVV 188: você não tá sozinho",
        "Se o peso tá demais, liga pro CVV: 188 (24h, gratuito, sigilo total). Pedir ajuda é força, não fraqueza."
    ),
    MicroLesson(
        "Escudos protegem seu streak",
        "Você ganhou escudos por engajamento. Se tiver uma recaída, o escudo absorve o impacto e seu streak continua. Use isso como motivação extra."
    ),
    MicroLesson(
        "Mindfulness: observe sem reagir",
        "Quando a fissura aparecer, observe ela como uma nuvem passando. Não lute, não siga. Só observe. Ela VAI passar. Isso se chama mindfulness."
    ),
    MicroLesson(
        "Rede de apoio: seu padrinho importa",
        "Pessoas com um \"accountability partner\" têm 65% mais chance de manter a recuperação. Se ainda não tem padrinho, convide alguém de confiança."
    ),
    MicroLesson(
        "A regra dos 10 minutos",
        "Quando a fissura bater, diga: \"vou esperar 10 minutos\". Na maioria das vezes, a urgência passa. E 10 minutos SEMPRE são possíveis."
    ),
    MicroLesson(
        "Chasing: a armadilha mortal",
        "\"Vou apostar pra recuperar o que perdi\" — isso se chama chasing e é o caminho mais rápido pra dívida catastrófica. A única forma de parar de perder é parar."
    ),
    MicroLesson(
        "Sono e recuperação caminham juntos",
        "A privação de sono aumenta impulsividade e reduz autocontrole. Dormir 7-8h é uma arma secreta na recuperação."
    ),
    MicroLesson(
        "Celebre cada dia limpo",
        "Não espere marcos grandes pra comemorar. Cada dia sem apostar é uma vitória. Você tá reescrevendo sua história AGORA."
    ),
    MicroLesson(
        "Apps de aposta são projetados pra viciar",
        "Cores, sons, animações, \"bônus\" — tudo é desenhado por psicólogos comportamentais pra maximizar seu tempo (e dinheiro) na plataforma."
    ),
    MicroLesson(
        "Diário de gatilhos: autoconhecimento é poder",
        "Anotar o que você sentiu antes da fissura cria consciência. Com o tempo, você vai prever e prevenir os episódios antes que aconteçam."
    ),
    MicroLesson(
        "Vergonha vs culpa: a diferença importa",
        "Culpa é \"eu fiz algo ruim\" (motivadora). Vergonha é \"eu SOU ruim\" (paralisante). Você NÃO é o vício. Você é uma pessoa em recuperação."
    ),
    MicroLesson(
        "1% melhor por dia = 37x melhor no ano",
        "Melhoria contínua. Você não precisa mudar tudo hoje. Só precisa ser 1% melhor que ontem. Em 365 dias, a diferença é exponencial."
    ),
)
