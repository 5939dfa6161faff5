/*
 * Covers the partner screens reached through Mais → Padrinho, driven through AppDriver. invite
 * fills the form and waits for the name to be listed. whatsApp reads back the last started link
 * through startedUri, splitting it into the number and the message. Tests compare those with the
 * phone typed, and arm server failures with failNext to check that an unrecorded alert is not
 * shown as recorded.
 */
package app.tordafen.ui.partner

import android.net.Uri
import app.tordafen.AppDriver
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TestBackend
import app.tordafen.ui.enabled
import app.tordafen.ui.fieldError
import app.tordafen.ui.startedUri
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The partner (padrinho) screens through MainActivity: Mais → Padrinho. */
@RunWith(RobolectricTestRunner::class)
class PartnerFlowTest {
    @After
    fun end() = AppDriver.end()

    private fun AppDriver.invite(name: String, phone: String) = apply {
        // Sending the invite must list the name, and must open a link that whatsApp() can read.
        type("Nome", name).type("Telefone", phone).tap("Enviar convite").waitFor(name)
    }

    /** The WhatsApp link the app opened: its number and message. */
    private fun AppDriver.whatsApp(): Pair<String?, String?> =
        Uri.parse(startedUri()).let { it.path?.trim('/') to it.getQueryParameter("text") }

    @Test
    fun inviteChecksThePhoneListsBothPendingOpensWhatsAppResendsAndRequestsRemoval() {
        val d = AppDriver.launch().tap("Mais").tap("Padrinho").tap("Convidar padrinho")
        // "+55119" is too short: the field shows an error and the invite cannot be sent.
        d.type("Nome", "Ana Maria").type("Telefone", "+55119")
        assertTrue(d.fieldError("Telefone"))
        assertFalse(d.enabled("Enviar convite"))
        d.invite("Ana Maria", "+5511987650000")
        val (phone, text) = d.whatsApp()
        // The link's number is the phone without its leading +.
        assertEquals("5511987650000", phone)
        // The message greets only the invitee's first name.
        assertTrue(text!!.startsWith("Oi Ana, tô usando o app *Pacto* pra parar de apostar"))
        d.tap("Convidar mais um padrinho").invite("Beto", "+5511987651111")
        assertEquals("5511987651111", d.whatsApp().first)
        // Both invites stay pending until accepted.
        assertEquals(listOf("Pendente", "Pendente"), d.texts().filter { it == "Pendente" || it == "Ativo" })

        d.tap("Reenviar")
        // Resending opens the same number with the same message as the first invite.
        assertEquals("5511987650000" to text, d.whatsApp())

        // Cancelling starts a 24-hour cooldown instead of removing at once, so the invitee stays
        // listed.
        d.tap("Cancelar\nconvite").tap("Remover").waitFor("Cooldown iniciado. Padrinho será removido em 24h.")
        d.waitFor("Ana Maria")
    }

    @Test
    fun acceptedPartnerIsAlertedAndTheAlertsScreenListsTheAlert() {
        val d = AppDriver.launch().tap("Mais").tap("Padrinho")
        d.tap("Convidar padrinho").invite("Ana Maria", "+5511987650000").startedUri()
        // The test-only button marks the invite accepted, making the partner active.
        d.tap("(teste) simular aceite").waitFor("Ativo")
        // An alert the server did not record is not told as recorded.
        TestBackend.server.failNext["partners/alerts/log"] = 503
        // The alert's log call fails: the error shows, and the success message must not.
        d.tap("Alertar agora").waitFor("HTTP 503")
        assertFalse(d.shows("Mensagem registrada"))
        d.tap("Alertar agora").waitFor("WhatsApp aberto. Mensagem registrada.")
        assertEquals("5511987650000", d.whatsApp().first)
        val zone = TimeZone.getDefault()
        // The default zone is global to the JVM, so it is set here and restored in finally even if
        // an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"))
        try {
            d.tap("Ver meus alertas").waitFor("1 alerta(s) registrados")
            listOf("Ana Maria", "Whatsapp", "Oi Ana, tô em fissura agora.").forEach { d.waitFor(it) }
            // The server's UTC time shows in the phone's time zone.
            val at = Instant.parse(runBlocking { RetrofitClient.api(d.activity).partnerAlerts() }.items.single().createdAt)
            // The alert's UTC time, converted to São Paulo and formatted as day/month hour:minute.
            d.waitFor(DateTimeFormatter.ofPattern("dd/MM HH:mm").format(at.atZone(ZoneId.of("America/Sao_Paulo"))))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
