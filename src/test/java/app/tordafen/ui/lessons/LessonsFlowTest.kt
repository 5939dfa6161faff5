/*
 * Covers the Trilha tab's lesson track and a lesson's quiz through AppDriver. The answer helper
 * opens a day, picks an option, sends it and waits for the completed state. Tests shift the test
 * server's clock to change how many clean days the account has, and clockBack restores it after
 * each test. Failures are armed with failNext, which each test expects to fail a single call, so a
 * retry succeeds.
 */
package app.tordafen.ui.lessons

import app.tordafen.AppDriver
import app.tordafen.data.api.TestBackend
import app.tordafen.ui.tapIcon
import java.time.Clock
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The 30-day track through MainActivity's Trilha tab, and a lesson's quiz. */
@RunWith(RobolectricTestRunner::class)
class LessonsFlowTest {
    @After
    fun end() = AppDriver.end()

    /**
     * Puts the server clock back, so a shifted clock cannot leak into the next test.
     */
    @After
    fun clockBack() {
        TestBackend.server.clock = Clock.systemUTC()
    }

    /**
     * Opens the day, which must show its quiz, and sends the option. The lesson must then show as
     * completed, whether the answer was right or wrong.
     */
    private fun AppDriver.answer(day: String, option: String) = apply {
        tap(day).waitFor("QUIZ")
        tap(option).tap("Enviar resposta").waitFor("LIÇÃO CONCLUÍDA")
    }

    @Test
    fun trilhaListsTheDaysWithProgressAndALockedDayShowsTheSnackbar() {
        val d = AppDriver.launch().tap("Trilha")
        // A new account has no lessons done and no clean days.
        d.waitFor("0 de 5 lições")
        d.waitFor("0 dias limpos · 1 lição por dia")
        // With 0 clean days, day 2 is locked: tapping it shows the snackbar and no quiz opens.
        d.tap("DIA 2 · FERRAMENTAS").waitFor("Continue limpo para liberar o dia 2")
        assertFalse(d.shows("QUIZ"))
    }

    @Test
    fun aWrongAndARightAnswerCompleteTheirLessonsAndTheTrackCountsBoth() {
        // Moves the server's clock one day ahead, so the account counts one clean day.
        TestBackend.server.clock = Clock.offset(Clock.systemUTC(), Duration.ofDays(1))
        val d = AppDriver.launch().tap("Trilha")
        d.waitFor("1 dia limpo · 1 lição por dia")
        d.answer("DIA 1 · ENTENDER", "Só o ganho")
        // A wrong answer still completes the lesson and is marked with ✗.
        assertTrue(d.shows("✗"))
        d.tapIcon("Voltar").waitFor("1 de 5 lições")
        d.answer("DIA 2 · FERRAMENTAS", "Menos de 30 minutos")
        assertFalse(d.shows("✗"))
        d.waitFor("EXPLICAÇÃO")
        d.tapIcon("Voltar").waitFor("2 de 5 lições")
        // The server kept the first answer as wrong: reopened, the lesson shows it so.
        d.tap("DIA 1 · ENTENDER").waitFor("LIÇÃO CONCLUÍDA")
        assertTrue(d.shows("✗"))
    }

    @Test
    fun aFailedLoadIsToldAndAFailedCompletionLeavesTheLessonToSendAgain() {
        val d = AppDriver.launch().apply { waitFor("Começar lição") }
        // The track's load fails once, and the tab shows the load error.
        TestBackend.server.failNext["lessons"] = 503
        d.tap("Trilha").waitFor("Não foi possível carregar a trilha.")
        TestBackend.server.failNext["lessons/1/complete"] = 503
        // Leaving and reopening Trilha loads the track again, this time successfully.
        d.tap("Início").tap("Trilha").tap("DIA 1 · ENTENDER").waitFor("QUIZ")
        d.tap("Só o ganho").tap("Enviar resposta").settle()
        // The failed completion is reported by a toast, and the quiz stays open.
        assertEquals("Não foi possível salvar. Tente de novo.", ShadowToast.getTextOfLatestToast())
        assertFalse(d.shows("LIÇÃO CONCLUÍDA"))
        // Sending again succeeds, since only one failure was armed.
        d.tap("Enviar resposta").waitFor("LIÇÃO CONCLUÍDA")
    }
}
