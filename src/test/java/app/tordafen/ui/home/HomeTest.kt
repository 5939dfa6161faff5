/*
 * Checks the home screen, its cards, the Mais menu, the milestone helpers and sharing, all driven
 * through AppDriver. Expected amounts come from cleanStats on the same account and are turned into
 * the screen's format by brl. The navigation tests go back with up() after each card and rely on
 * it returning to home. The milestone test calls nextMilestoneCountdown and checkMilestone
 * directly, with no UI.
 */
package app.tordafen.ui.home

import android.content.Intent
import app.tordafen.AppDriver
import app.tordafen.data.api.RetrofitClient
import app.tordafen.ui.components.checkMilestone
import app.tordafen.ui.components.nextMilestoneCountdown
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Início as a free user (the stand-in answers unpaid), the More menu, milestones and sharing. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @After
    fun end() = AppDriver.end()

    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Swaps the API's decimal point for a comma: "12.50" becomes "12,50".
     */
    private fun brl(amount: String) = amount.replace('.', ',')

    @Test
    fun freeUserHomeShowsItsCardsWithTheStandInsNumbers() {
        val app = AppDriver.launch()
        app.waitFor("Tô em fissura")
        val stats = runBlocking { RetrofitClient.api(ctx).cleanStats() }
        // The yearly projection with yield, written as the card writes it.
        app.waitFor("Em 1 ano: R$ ${brl(stats.projectedYearWithYieldBRL)}")
        // The greeting depends on the time of day, so any one of the three is accepted.
        assertTrue(listOf("Bom dia", "Boa tarde", "Boa noite").any(app::shows))
        for (text in listOf(
            "VPN DESLIGADA", "CORRIGIR AGORA", "Ver planos", "R$ ${brl(stats.moneySavedBRL)}",
            "${stats.shieldsAvailable}/3 escudos", nextMilestoneCountdown(stats.currentStreakDays),
            "Entre no ranking", "Começar lição", "Início", "Trilha", "Comunidade", "Mais",
        )) app.waitFor(text)
    }

    @Test
    fun homeCardsOpenOnboardingPaywallRankingLessonAndShare() {
        val app = AppDriver.launch()
        // Each card opens its screen, and up() returns home before the next card is tried.
        app.tap("CORRIGIR AGORA").waitFor("Ative sua proteção")
        app.up().tap("Entre no ranking").waitFor("Ranking")
        app.up().tap("Começar lição").waitFor("Lição 1")
        app.up().waitFor("Trilha de aprendizado") // a lesson goes back to the list
        app.up().tap("COMPARTILHAR")
        // Polls until an activity was started. Sharing must launch a chooser wrapping a PNG image
        // intent.
        val chooser = app.waitUntil("share") { shadowOf(ctx).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/png", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        // The plans screen can be left with "Continuar grátis", which returns home.
        app.tap("Ver planos").waitFor("Continuar grátis")
        app.tap("Continuar grátis").waitFor("Tô em fissura")
    }

    @Test
    fun moreListsItsTenEntriesEachOpeningItsOverlay() {
        val app = AppDriver.launch()
        // Each pair maps a menu entry to a text its overlay must show.
        val entries = listOf(
            "Padrinho" to "Padrinhos Recíprocos", "Diário do Gatilho" to "DIÁRIO DE GATILHOS",
            "Cartas" to "Cartas pro futuro eu", "Bloquear CPF" to "Bloquear CPF",
            "Cofrinho" to "TOTAL ECONOMIZADO", "Roadmap Financeiro" to "Roadmap financeiro",
            "Zonas de Perigo" to "Zonas", "Ranking" to "Ranking",
            "Contatos de Emergência" to "Pessoas de confiança", "Configurações" to "Sair da conta",
        )
        for ((entry, shown) in entries) {
            // The menu is reopened each round, since up() returns to home.
            app.tap("Mais").waitFor("Parceiro de responsabilidade")
            app.tap(entry).waitFor(shown)
            // The menu's text must be gone, so the overlay covers it instead of stacking under it.
            assertFalse(entry, app.shows("Parceiro de responsabilidade"))
            app.up().waitFor("Tô em fissura")
        }
    }

    @Test
    fun milestoneCountdownAndConfettiOncePerMilestone() {
        // The countdown counts to the next milestone above the streak: 0 needs 7 to reach 7, 7
        // needs 7 to reach 14, 8 needs 6 to reach 14, and 365 has none left.
        assertEquals("Faltam 7 dias para o marco de 7 dias", nextMilestoneCountdown(0))
        assertEquals("Faltam 7 dias para o marco de 14 dias", nextMilestoneCountdown(7))
        assertEquals("Faltam 6 dias para o marco de 14 dias", nextMilestoneCountdown(8))
        assertEquals("Todos os marcos alcançados", nextMilestoneCountdown(365))

        // A milestone is reported once: 6 gives nothing, the first 7 gives a result, and a
        // repeated 7 or 8 gives none.
        assertNull(checkMilestone(ctx, 6))
        assertNotNull(checkMilestone(ctx, 7))
        assertNull(checkMilestone(ctx, 7))
        assertNull(checkMilestone(ctx, 8))
        // 40 gives a result though it is not 7, and 59 after it gives none, so one call can report
        // a milestone passed since the last one.
        assertNotNull(checkMilestone(ctx, 40))
        assertNull(checkMilestone(ctx, 59))
    }
}
