package app.tordafen.ui.auth

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import app.tordafen.AppDriver
import app.tordafen.data.api.RegisterDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TestBackend
import app.tordafen.data.auth.AuthStore
import app.tordafen.service.BlockerAccessibilityService
import app.tordafen.service.BlockerVpnService
import app.tordafen.service.TordaFenDeviceAdminReceiver
import app.tordafen.ui.paywall.PaywallCopy
import java.net.URLEncoder
import kotlinx.coroutines.flow.first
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
import org.robolectric.shadows.ShadowVpnService

/** Issue 7: sign-in, paywall and onboarding wizard, driven through MainActivity as a new user. */
@RunWith(RobolectricTestRunner::class)
class SignInFlowTest {
    @After
    fun end() = AppDriver.end()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun registered(): String = runBlocking {
        TestBackend.server
        "r${System.nanoTime()}@test.example".also { RetrofitClient.api(app).register(RegisterDto(it, AppDriver.PASSWORD, "Rui")) }
    }

    /** Taps the last node showing [label]: the form's button, below the tab of the same name. */
    private fun AppDriver.submit(label: String) = apply {
        host.tap(host.nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true })
        idle()
    }

    /**
     * nextStartedActivity removes what it returns, so this drains every started intent. Calling it
     * also clears the queue before a step.
     */
    private fun AppDriver.startedActivities() = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    @Test
    fun createAccountChecksTheFormAndLandsOnThePaywall() {
        val taken = registered()
        val d = AppDriver.launch(signedIn = false).tap("Criar conta")
        // The taken email is not reported yet, because the missing name is caught first.
        d.type("E-mail", taken).type("Senha", AppDriver.PASSWORD).submit("Criar conta").waitFor("Nome é obrigatório.")
        d.type("Nome completo", "Bia").submit("Criar conta").waitFor("Esse email já tem cadastro. Faça login.")
        val email = "b${System.nanoTime()}@test.example"
        // Only a new email gets through to the paywall, and that email is kept in AuthStore.
        d.type("E-mail", email).submit("Criar conta").waitFor(PaywallCopy.CHECK_AGAIN)
        assertEquals(email, runBlocking { AuthStore.get(app).emailFlow.first() })
    }

    @Test
    fun signInRefusesAWrongPasswordAndTakesTheRightOne() {
        val email = registered()
        val d = AppDriver.launch(signedIn = false)
        // A wrong password keeps the user on the form and shows the message, and the same form
        // then accepts the right password.
        d.type("E-mail", email).type("Senha", "errada123").submit("Entrar").waitFor("Email ou senha incorretos.")
        d.type("Senha", AppDriver.PASSWORD).submit("Entrar").waitFor(PaywallCopy.CHECK_AGAIN)
    }

    @Test
    fun forgotPasswordNeedsAnEmailThenShowsItsMessage() {
        val d = AppDriver.launch(signedIn = false).tap("Esqueci minha senha")
        // With the email field empty, no reset is requested.
        d.waitFor("Digite seu email primeiro.")
        d.type("E-mail", registered()).tap("Esqueci minha senha").waitFor("Email enviado! Verifique sua caixa de entrada.")
    }

    @Test
    fun paywallOpensTheCheckoutWithTheEmailStaysUnpaidAndLetsTheUserGoFree() {
        val d = AppDriver.launch(choseFree = false)
        d.tap(PaywallCopy.YEARLY_TITLE).settle()
        // single fails if no view intent, or more than one, was started.
        val url = d.startedActivities().single { it.action == Intent.ACTION_VIEW }.dataString!!
        // The email is URL-encoded, so an @ appears as %40 in the checkout address.
        assertTrue(url, url.startsWith("https://pay.hotmart.com/") && "email=${URLEncoder.encode(d.email, "UTF-8")}" in url)
        // The account is still unpaid, so checking again leaves the paywall in place after a
        // second of settling.
        d.tap(PaywallCopy.CHECK_AGAIN).settle(1000).waitFor(PaywallCopy.CHECK_AGAIN)
        d.tap("Continuar grátis").waitFor("Início")
        assertFalse(d.shows(PaywallCopy.CHECK_AGAIN))
    }

    @Test
    fun aPaidAnswerPassesThePaywallAndAlreadyPaidSignsOut() {
        val d = AppDriver.launch(choseFree = false)
        // This signs the user out and returns to the sign-in form.
        d.tap(PaywallCopy.ALREADY_PAID).waitFor("Esqueci minha senha")
        d.type("E-mail", d.email!!).type("Senha", AppDriver.PASSWORD).submit("Entrar").waitFor(PaywallCopy.CHECK_AGAIN)
        // The account is made paid on the backend only after signing back in, so the check reads
        // the new subscription.
        TestBackend.makePaid(runBlocking { RetrofitClient.api(app).me().id })
        d.tap(PaywallCopy.CHECK_AGAIN).waitFor("Início")
    }

    @Test
    fun logoutThenAuthDoesNotSignInByItself() {
        val email = registered()
        val d = AppDriver.launch(signedIn = false)
        d.type("E-mail", email).type("Senha", AppDriver.PASSWORD).submit("Entrar").waitFor(PaywallCopy.CHECK_AGAIN)
        d.tap("Continuar grátis").tap("Mais").tap("Configurações").tap("Sair da conta").waitFor("Esqueci minha senha")
        // After a second of settling the form still shows, so nothing signs the user back in on
        // its own.
        d.settle(1000).waitFor("Esqueci minha senha")
        assertEquals(null, runBlocking { AuthStore.get(app).tokenFlow.first() })
        // The activity's AuthViewModel must not still report Success from the earlier sign-in.
        assertTrue(ViewModelProvider.create(d.activity)[AuthViewModel::class].state.value !is AuthUiState.Success)
    }

    @Test
    fun wizardStepsReachTheActivityGrantsAndShowDoneOnceGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null) // VPN consent given before: the grant starts the service
        // With notifications granted, the wizard's count starts at 0 of 3 steps.
        val d = AppDriver.launch().tap("CORRIGIR AGORA")
        d.waitFor("0 de 3 passos concluídos")
        // Drains the intents started so far, so the set below holds only the wizard's.
        d.startedActivities()
        d.tap("ATIVAR VPN")
        // With consent held, the VPN step starts the service directly instead of opening a system
        // screen.
        assertEquals(BlockerVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        d.tap("ABRIR ACESSIBILIDADE")
        d.tap("ATIVAR ADMIN")
        assertEquals(setOf(Settings.ACTION_ACCESSIBILITY_SETTINGS, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN),
            d.startedActivities().map { it.action }.toSet())
        d.waitFor("Ative sua proteção")

        // The user grants both in the system screens, then comes back.
        d.controller.pause()
        d.idle()
        // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of flattened component names;
        // one entry is enough here.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, BlockerAccessibilityService::class.java).flattenToString())
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(app, TordaFenDeviceAdminReceiver::class.java))
        d.controller.resume()
        // On resume the wizard checks again and counts accessibility and admin as done.
        d.waitFor("2 de 3 passos concluídos")
        assertEquals(2, d.texts().count { it == "✓ Ativado" })
        // The VPN step still offers its button, so asking the service to start does not mark the
        // step done.
        assertTrue(d.shows("ATIVAR VPN"))
    }
}
