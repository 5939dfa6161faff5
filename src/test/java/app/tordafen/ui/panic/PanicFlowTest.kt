/*
 * Follows the panic button's flow through AppDriver: the panic screen, its breathing and
 * urge-surfing exercises, the crisis coach, the crisis line and the emergency contacts. openPanic
 * launches and taps the panic button. openDiary goes through Mais to the trigger diary and expects
 * exactly one record, which is how tests check what an outcome stored. Server failures are armed
 * with failNext to check that errors show and that the next try goes through.
 */
package app.tordafen.ui.panic

import app.tordafen.AppDriver
import app.tordafen.data.api.TestBackend
import app.tordafen.ui.enabled
import app.tordafen.ui.fieldError
import app.tordafen.ui.startedUri
import app.tordafen.ui.tapIcon
import org.jetbrains.skia.Bitmap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The panic button's flow through MainActivity: the panic screen, its exercises, the coach and the contacts. */
@RunWith(RobolectricTestRunner::class)
class PanicFlowTest {
    @After
    fun end() = AppDriver.end()

    private fun openPanic() = AppDriver.launch().tap("Tô em fissura").apply { waitFor("COMO VOCÊ ESTÁ AGORA?") }

    /**
     * Expects exactly one record, so each test's outcome must be stored once.
     */
    private fun AppDriver.openDiary() = apply { tap("Mais").tap("Diário do Gatilho").waitFor("REGISTROS (1)") }

    @Test
    fun outcomeIsRecordedOnceWithTriggerAndMoodAndTheDiaryListsIt() {
        // Picks a trigger and then a mood, which records the event.
        val d = openPanic().tap("Tédio").tap("😣")
        d.waitFor("Fissura registrada")
        // The coach's back composes the panic screen again: the event stays the one recorded.
        d.tap("💬 Conversar com o coach").waitFor("Coach de crise")
        d.tapIcon("Voltar").waitFor("Fissura registrada")
        assertFalse(d.shows("COMO VOCÊ ESTÁ AGORA?"))
        // The outcome is recorded against the event already stored.
        d.tap("❌ Recaí").waitFor("Registrado.")
        d.tap("Voltar ao início").openDiary()
        // The diary row carries the outcome, the trigger and the mood.
        listOf("❌ Recaída", "Tédio", "😣 muito mal").forEach { d.waitFor(it) }
    }

    @Test
    fun crisisLineFromHelpCrisisOpensTheDialerAndRecordsTheHotlineOutcome() {
        // The first attempt to record the event fails with 503.
        TestBackend.server.failNext["panic/trigger"] = 503
        val d = openPanic().tap("📞 Ligar 188")
        d.waitFor("Não foi possível registrar. Tente de novo.")
        // The second tap records the event and the hotline outcome together, then opens the
        // dialer.
        d.tap("📞 Ligar 188").waitFor("Registrado.")
        assertEquals("tel:188", d.startedUri())
        // With no mood chosen, the event is recorded when the outcome is.
        d.tap("Voltar ao início").openDiary().waitFor("📞 Linha de apoio")
        // No mood was chosen, so the diary row shows none.
        assertFalse(d.shows("muito mal") || d.shows("ótimo"))
    }

    @Test
    fun breathingAndUrgeSurfingRunFullScreenAndClose() {
        val d = openPanic().tap("🫁 Respiração 4-7-8")
        d.waitFor("Ciclo 1 de 4")
        assertFalse(d.shows("FERRAMENTAS"))
        // Four cycles of 4 + 7 + 8 = 19 s take 76 s. One more second lets the exercise end before
        // closing.
        d.idle(4 * 19_000L + 1_000).tap("Fechar").waitFor("FERRAMENTAS")
        d.tap("🌊 Surfar a onda (90s)").waitFor("SURFANDO A ONDA")
        // At the wave's top (60 s in, were its peak misplaced) none of its colour shows in the gap
        // above its canvas, which ends 8 dp above the time axis and is 180 dp tall.
        d.idle(60_000)
        val dp = d.activity.resources.displayMetrics.density
        // The canvas top lies 188 dp above the "0s" axis label: 180 dp of height plus the 8 dp
        // gap.
        val canvasTop = (d.waitFor("0s").boundsInWindow.top - 188 * dp).toInt()
        val frame = Bitmap.makeFromImage(d.host.renderFrame())
        // Scans every column of a 20 dp band above the canvas for that exact colour in the
        // rendered frame.
        assertFalse((0 until frame.width).any { x -> (canvasTop - (20 * dp).toInt() until canvasTop).any { y -> frame.getColor(x, y) == 0xFFD97706.toInt() } })
        // 60 s plus 31 s passes the 90 s wave, so its end message shows.
        d.idle(31_000).waitFor("A onda passou.")
        d.tap("FECHAR").waitFor("FERRAMENTAS")
    }

    @Test
    fun coachAnswersWhatWasSentIgnoresBlankAndStartsOverAfterConfirming() {
        val d = openPanic().tap("💬 Conversar com o coach")
        d.type("Escreva sua mensagem", "quero apostar").tapIcon("Enviar").waitFor("Essa vontade de apostar é uma onda")
        d.type("Escreva sua mensagem", "perdi dinheiro").tapIcon("Enviar").waitFor("Dinheiro perdido não volta")
        // Snapshot of all texts after putting only spaces in the message field.
        val before = d.type("quero apostar", "   ").texts()
        // Sending a blank message must change nothing on screen.
        assertEquals(before, d.tapIcon("Enviar").texts())
        // Starting over asks for confirmation, and confirming clears the conversation back to the
        // greeting.
        d.tapIcon("Nova conversa").tap("Apagar e recomeçar").settle(300)
        assertFalse(d.shows("quero apostar") || d.shows("Dinheiro perdido"))
        d.waitFor("Estou aqui com você")
    }

    @Test
    fun aFailedCoachReplyShowsTheErrorAndTheNextMessageGoesThrough() {
        TestBackend.server.failNext["panic/coach/chat"] = 503
        val d = openPanic().tap("💬 Conversar com o coach")
        d.type("Escreva sua mensagem", "quero apostar").tapIcon("Enviar").waitFor("Não consegui responder agora")
        // The next message gets its reply, and the earlier error text is gone.
        d.type("quero apostar", "perdi dinheiro").tapIcon("Enviar").waitFor("Dinheiro perdido não volta")
        assertFalse(d.shows("Não consegui responder agora"))
    }

    @Test
    fun contactsRejectBadInputAddTwoAndRemoveOne() {
        val d = AppDriver.launch().tap("Mais").tap("Contatos de Emergência").tap("Cadastrar 1º padrinho")
        // Without a name, Salvar stays disabled even for a valid number.
        d.type("WhatsApp", "+5511987654321")
        assertFalse(d.enabled("Salvar"))
        // A number without the leading + is marked as an error and still cannot be saved.
        d.type("Nome", "Mãe").type("WhatsApp", "11987654321")
        assertTrue(d.fieldError("WhatsApp"))
        assertFalse(d.enabled("Salvar"))
        d.type("WhatsApp", "+5511987654321").tap("Salvar").waitFor("+5511987654321")
        d.tapIcon("Adicionar").type("Nome", "Irmã").type("WhatsApp", "+5511912345678").tap("Salvar").waitFor("Irmã")
        assertTrue(d.shows("Mãe"))
        // Taps the first Remover, which belongs to the first contact.
        d.tap("Remover").settle(500)
        d.waitFor("Irmã")
        assertFalse(d.shows("Mãe"))
    }
}
