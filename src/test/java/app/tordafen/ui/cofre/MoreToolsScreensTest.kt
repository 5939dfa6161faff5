/*
 * Drives the app's Mais tools through AppDriver under Robolectric: the savings box, the financial
 * roadmap, the danger zones, the trigger diary and its thought challenge. Each test launches the
 * app, opens a screen by its label and acts on it by label, then reads the same account back
 * through RetrofitClient.api inside runBlocking to check what the server stored. AppDriver.end
 * runs after every test, so each launch starts from its own session. Money is compared through
 * brl, so the screen's text and the API's cents meet in one format.
 */
package app.tordafen.ui.cofre

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.work.Data
import androidx.work.WorkerParameters
import app.tordafen.AppDriver
import app.tordafen.data.api.ResolvePanicDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TestBackend
import app.tordafen.data.api.TriggerPanicDto
import app.tordafen.service.GeofenceCheckWorker
import app.tordafen.ui.labels
import app.tordafen.ui.near
import app.tordafen.ui.open
import app.tordafen.ui.scrollToEnd
import app.tordafen.ui.tapNear
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 11's overlays, opened from Mais as a user does: Cofrinho, Roadmap, Zonas de Perigo, Diário and its CBT challenge. */
@RunWith(RobolectricTestRunner::class)
class MoreToolsScreensTest {
    /**
     * Ends the launched app after each test, so the next test's AppDriver.launch starts fresh.
     */
    @After
    fun end() = AppDriver.end()

    /**
     * Evaluated on each access, so the API client is built from the application Robolectric gives
     * the running test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val api get() = RetrofitClient.api(ctx)
    /**
     * Divides cents by 100 and formats them in pt-BR currency: 3550 becomes 35.5, shown with a
     * comma decimal as on screen.
     */
    private fun brl(cents: Int) = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(cents / 100.0)

    /** Taps the icon described [description] and lets what it opens (a sheet) finish sliding in. */
    private fun AppDriver.tapIcon(description: String) = apply { host.tap(host.nodes().first { description in labels(it) }); settle(1500) }

    /**
     * Checks that blank and zero amounts are not sent, that a refused deposit is reported, and
     * that the list shows newest first.
     */
    @Test
    fun cofreShowsTheSummaryAndAddsDepositsNewestFirst() {
        // Opening Cofrinho must show all three summary sections before any deposit is made.
        val app = AppDriver.launch().open("Cofrinho")
        app.waitFor("TOTAL ECONOMIZADO")
        app.waitFor("O QUE VOCÊ JÁ PODE COMPRAR")
        app.waitFor("SE TIVESSE INVESTIDO")
        // The account may already hold savings, so the expected total is this value plus the 1000
        // and 2550 added below.
        val before = runBlocking { api.vaultSummary().totalSavedCents }
        app.tapIcon("Adicionar").waitFor("Registrar economia")
        // The first tap has an empty field and the second has "0". The sheet must stay open,
        // because the next step types into it without reopening it.
        app.tap("Guardar economia").type("Valor (R$)", "0").tap("Guardar economia").settle()
        // Neither attempt may reach the server, so the deposit count stays 0.
        assertEquals("an empty or zero amount was sent", 0, runBlocking { api.listDeposits().total })
        // The amount uses a comma decimal, so "10,00" is read as 1000 cents.
        app.type("Valor (R$)", "10,00").tap("Guardar economia").settle()
        app.tapIcon("Adicionar").type("Valor (R$)", "25,50").type("Descrição", "Pizza que não pedi").tap("Guardar economia")
        // With before at 0, the summary must show brl(3550), i.e. R$ 35,50.
        app.settle(1500).waitFor(brl(before + 3550))
        // The tree's next-stage bar counts from where its stage starts: here stage 1, R$ 0 to 50.
        assertEquals("${(before + 3550) * 100 / 5000}%", labels(app.near("Próximo estágio", "%")).single())
        // A deposit the server refused closes the sheet and says so above the summary.
        TestBackend.server.failNext["savings/deposits"] = 503
        // failNext arms a 503 for the next call to savings/deposits, so this 5,00 deposit is
        // refused.
        app.tapIcon("Adicionar").type("Valor (R$)", "5,00").tap("Guardar economia").settle(1500)
        app.waitFor("HTTP 503")
        // On failure the sheet still closes and only the error stays.
        assertFalse(app.shows("Registrar economia"))
        app.scrollToEnd()
        // The later deposit, with its description, must sit above the earlier one's row.
        assertTrue(app.waitFor("Pizza que não pedi").boundsInWindow.top < app.waitFor("Economia registrada").boundsInWindow.top)
        // The server holds only the two accepted deposits, newest first. The zero attempt and the
        // refused attempt left nothing.
        assertEquals(listOf(2550, 1000), runBlocking { api.listDeposits().items.map { it.amountCents } })
    }

    @Test
    fun roadmapAgreesWithTheCleanStats() {
        // The roadmap's numbers are derived from cleanStats, which is read after the screen has
        // loaded.
        val app = AppDriver.launch().open("Roadmap Financeiro")
        app.waitFor("Por dia")
        val stats = runBlocking { api.cleanStats() }
        // Integer division: a yearly projection of 36500 cents gives 100 cents a day.
        val daily = stats.projectedYearSavingsCents / 365
        // Checks the daily figure, the money saved, the streak, a week at the daily rate (daily ×
        // 7) and the remaining-days label.
        for (t in listOf(brl(daily), brl(stats.moneySavedCents), "${stats.currentStreakDays}", brl(daily * 7), "7d restantes")) app.waitFor(t)
        app.scrollToEnd().waitFor("Liberdade financeira")
        // The last stage shows 730 days at the daily rate: with 100 a day that is 73000 cents.
        app.waitFor(brl(daily * 730))
    }

    @Test
    fun dangerZonesAreAddedListedAndDeletedAndTheWorkerSeesTheOneLeft() {
        val app = AppDriver.launch().open("Zonas de Perigo")
        // Opening the screen must have requested location. The shadow keeps the last request so
        // its codes can be answered.
        val request = shadowOf(app.activity).lastRequestedPermission
        // Fine and coarse in one request, as Android 12+ ignores a request for fine alone.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        // Robolectric grants nothing by itself: the shadow is granted first, then the result is
        // handed to the activity as the system would.
        shadowOf(ctx).grantPermissions(*request.requestedPermissions)
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is enabled with a last known fix of 5 m accuracy at these coordinates. The screen
        // later shows that fix's latitude.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -23.5505; longitude = -46.6333; accuracy = 5f })
        // Lets the screen react to the grant, after which the permission prompt must be gone.
        app.idle(500)
        assertFalse(app.shows("Conceda permissão"))

        // First zone, saved with the default category.
        app.tap("Nova zona").type("Nome do local", "Bar do Zé").tap("Adicionar").waitFor("Bar do Zé")
        app.tap("Loteria / Casa lotérica").type("Nome do local", "Lotérica da esquina")
        // Taps the first node with a toggleable state. After that the latitude given to the
        // location shadow must show in the form.
        app.host.tap(app.host.nodes().first { SemanticsProperties.ToggleableState in it.config })
        app.waitFor("-23.5505")
        // Calls the slider's SetProgress action directly with 300 instead of dragging it. The
        // label must then read 300m.
        app.host.nodes().first { SemanticsActions.SetProgress in it.config }.config[SemanticsActions.SetProgress].action!!(300f)
        app.waitFor("Raio de alerta: 300m")
        app.tap("Adicionar").waitFor("Lotérica da esquina")
        app.waitFor("Zonas marcadas (2)")
        // Removes the first zone through the remove button nearest its name, leaving one.
        app.tapNear("Bar do Zé", "Remover zona")
        app.waitFor("Zonas marcadas (1)")
        assertFalse(app.shows("Bar do Zé"))

        // The screen keeps zones in the "danger_zones" preferences. The one left is stored at
        // index 0 with its 300 m radius.
        val prefs = ctx.getSharedPreferences("danger_zones", Context.MODE_PRIVATE)
        assertEquals(1, prefs.getInt("zone_count", 0))
        assertEquals(300, prefs.getInt("zone_0_radius", 0))
        // Runs the worker's doWork directly. The last known fix lies at the remaining zone's
        // coordinates, so exactly one notification must name that zone.
        runBlocking { GeofenceCheckWorker(ctx, WorkerParameters(Data.EMPTY, 0)).doWork() }
        val alert = shadowOf(ctx.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        // "android.text" is the key of a notification's body text.
        assertTrue(alert.extras.getCharSequence("android.text").toString().contains("Lotérica da esquina"))
    }

    @Test
    fun diaryListsRecordedPanicsWithInsights() {
        val app = AppDriver.launch()
        // Records two panics through the API before the diary opens: the first resolved as
        // resisted, the second left open.
        runBlocking {
            val e = api.panicTrigger(TriggerPanicDto("Jogo do Flamengo", 2, "Bar"))
            api.panicResolve(e.id, ResolvePanicDto("RESISTED"))
            api.panicTrigger(TriggerPanicDto("Pix caiu", 1))
        }
        app.open("Diário do Gatilho")
        app.waitFor("REGISTROS (2)")
        // The later event must be listed above the earlier one.
        assertTrue(app.near("REGISTROS", "Pix caiu").boundsInWindow.top < app.near("REGISTROS", "Jogo do Flamengo").boundsInWindow.top)
        app.waitFor("✅ Resistiu")
        // This is the insight expected from one resisted event and one unresolved event out of
        // two.
        app.waitFor("50%")
    }

    @Test
    fun cbtMatchesAThoughtTypedWithAccentsAndSavesTheAnswer() {
        val app = AppDriver.launch().open("Diário do Gatilho")
        app.tap("Desafiar um pensamento").settle()
        // Each text typed into the first question's field replaces the last, and the distortion
        // shown follows the new text.
        app.type("1. O que você", "Tenho uma estratégia").waitFor("DISTORÇÃO: Ilusão de Controle")
        // "Só" carries an accent and must still match.
        app.type("1. O que você", "Só mais uma e eu paro").waitFor("DISTORÇÃO: Minimização")
        app.waitFor("Não existe 'só mais uma'")
        app.type("Ex.: Eu não preciso", "Eu paro agora.").tap("Salvar desafio")
        app.waitFor("DESAFIOS SALVOS (1)")
        app.waitFor("\"Só mais uma e eu paro\"")
        app.waitFor("Eu paro agora.")
        // After saving, the challenge form clears, so no distortion label remains.
        assertFalse(app.shows("DISTORÇÃO:"))
    }
}
