/*
 * Drives the app through its UI under Robolectric, reaching Settings as a user does, then checks
 * what each tap changed outside the screen. It reads values in the tordafen_prefs
 * SharedPreferences, the latest toast, the intents the activity started, the Blocklist matcher and
 * the suggestions the API client returns. A toast is read straight after the tap that should raise
 * it, so a later toast would hide it.
 */
package app.tordafen.ui.settings

import android.content.Context
import android.content.Intent
import app.tordafen.AppDriver
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.blocklist.Blocklist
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
import org.robolectric.shadows.ShadowToast

/** Issue 12: Settings and "Meus sites bloqueados", reached as a user does: Home → Mais → Configurações. */
@RunWith(RobolectricTestRunner::class)
class SettingsFlowTest {
    @After
    fun end() = AppDriver.end()

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("tordafen_prefs", Context.MODE_PRIVATE)

    /**
     * Waits for the Sair da conta row, so the settings screen is showing before a test reads or
     * taps anything on it.
     */
    private fun openSettings(): AppDriver =
        AppDriver.launch().tap("Mais").tap("Configurações").also { it.waitFor("Sair da conta") }

    private fun AppDriver.add(site: String) = type("Cole o link ou digite o domínio do site", site).tap("Bloquear").settle()

    @Test
    fun settingsShowsTheAccountAndTurnsAdultBlockingOn() {
        val d = openSettings()
        d.waitFor("Ana")
        d.waitFor(d.email!!)
        d.tap("Bloquear conteúdo adulto")
        assertTrue(prefs.getBoolean("adult_block_enabled", false))
        assertEquals("Bloqueio de conteúdo adulto ativado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theLastBlockingCategoryCannotBeTurnedOff() {
        // commit writes at once, before the screen reads the prefs. With gambling off, adult
        // blocking is the only active category, so turning it off is refused and the flag stays
        // true.
        prefs.edit().putBoolean("gambling_block_enabled", false).putBoolean("adult_block_enabled", true).commit()
        openSettings().tap("Bloquear conteúdo adulto")
        assertEquals("Pelo menos uma categoria deve estar ativa", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("adult_block_enabled", false))
    }

    @Test
    fun biometricToggleFollowsTheDeviceWhichHasNoneEnrolled() {
        val d = openSettings()
        // The biometric stub reports that nothing is enrolled, so the row reads as unavailable.
        // The tap must not write biometric_enabled at all, not even false.
        assertTrue(d.shows("Não disponível neste dispositivo"))
        d.tap("Desbloqueio biométrico")
        assertFalse(prefs.contains("biometric_enabled"))
    }

    @Test
    fun helpAndAboutRowsFireTheirIntents() {
        val d = openSettings()
        val shadow = shadowOf(d.activity)
        // Drains the intents started during launch, so each nextStartedActivity below is the one
        // fired by the tap just before it.
        generateSequence { shadow.nextStartedActivity }.toList()
        val fired = listOf("CVV — 188", "Email Pacto", "Política de privacidade", "Termos de uso").map {
            d.tap(it)
            shadow.nextStartedActivity.let { i -> "${i.action} ${i.dataString}" }
        }
        assertEquals(
            listOf("${Intent.ACTION_DIAL} tel:188", "${Intent.ACTION_SENDTO} mailto:ajuda@servico.example",
                "${Intent.ACTION_VIEW} https://guardapp.example/privacidade", "${Intent.ACTION_VIEW} https://guardapp.example/termos"),
            fired,
        )
    }

    @Test
    fun addedSitesAreListedBlockedAndKeptAfterARestart() {
        val d = openSettings().tap("Meus sites bloqueados")
        d.waitFor("Nenhum site adicionado")
        assertFalse(Blocklist.matchesHost("example-bet.com"))
        // A full link with a scheme, www, mixed case and a path is listed as the bare lowercase
        // example-bet.com. The matcher then also covers the www host.
        d.add("https://www.Example-Bet.com/x").waitFor("example-bet.com")
        assertEquals("Site bloqueado", ShadowToast.getTextOfLatestToast())
        assertTrue(Blocklist.matchesHost("www.example-bet.com"))
        // single fails unless exactly one suggestion was recorded for the added site.
        val suggested = runBlocking { RetrofitClient.api(app).mySuggestions() }.single()
        assertEquals("DOMAIN example-bet.com", "${suggested.kind} ${suggested.value}")

        d.add("example-bet.com")
        assertEquals("Site já está na lista", ShadowToast.getTextOfLatestToast())
        d.add("abc")
        assertEquals("Domínio inválido. Ex: site.com", ShadowToast.getTextOfLatestToast())
        // Neither the duplicate nor the invalid input adds a row, so the domain appears once.
        assertEquals(1, d.texts().count { it == "example-bet.com" })

        // A restart: a new process holds nothing in memory, and the app's start reads what was saved.
        Blocklist.setUserDomains(emptyList())
        // Emptying the in-memory list first proves that the match below comes from what loadCached
        // reads back.
        assertFalse(Blocklist.matchesHost("example-bet.com"))
        Blocklist.loadCached(app)
        assertTrue(Blocklist.matchesHost("example-bet.com"))
    }
}
