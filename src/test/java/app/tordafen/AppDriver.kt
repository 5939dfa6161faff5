package app.tordafen

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeContentHost
import androidx.activity.compose.HeadlessComposeHost
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.tordafen.data.api.RegisterDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.TestBackend
import app.tordafen.data.auth.AuthStore
import app.tordafen.session.FreeChoiceStore
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives [MainActivity] on the headless Compose host the way a person does: launch it signed in or
 * out against the backend stand-in, tap a text, type into a field, press back, read the texts and
 * save the screen as PNG. Texts match whole first, else as a part, else an icon's content
 * description whole; [nth] picks among several nodes that show the same text (1 = the first in
 * the tree, which reads top to bottom).
 */
class AppDriver private constructor(
    val controller: ActivityController<out ComponentActivity>,
    /** The signed-in account's email (password [PASSWORD]), or null when launched signed out. */
    val email: String?,
) {
    val activity: ComponentActivity get() = controller.get()
    val host: HeadlessComposeHost get() = ComposeContentHost.of(activity) ?: error("no content set")

    /** Advances the main looper's clock by [ms], running what is due (frames, posts, coroutines). */
    fun idle(ms: Long = 50): AppDriver = apply { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }

    /** Idles in small steps for [ms] of looper time, letting IO threads (network) answer meanwhile. */
    fun settle(ms: Long = 500): AppDriver = apply { repeat((ms / 50).toInt()) { idle(); Thread.sleep(5) } }

    fun texts(): List<String> = host.texts()

    /** The texts, and in brackets the content descriptions that no text of the same node repeats. */
    fun listing(): List<String> = host.nodes().flatMap { n ->
        labels(n) + descriptions(n).filter { it !in labels(n) }.map { "[$it]" }
    }

    fun find(text: String, nth: Int = 1): SemanticsNode? = host.nodes().let { all ->
        all.filter { text in labels(it) }.ifEmpty { all.filter { n -> labels(n).any { text in it } } }
            .ifEmpty { all.filter { text in descriptions(it) } }.getOrNull(nth - 1)
    }

    /** Idles until [value] gives non-null; fails after [timeoutMs] of real time, listing what shows. */
    fun <T : Any> waitUntil(what: String, timeoutMs: Long = 15_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            value()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("$what: not reached; texts: ${texts()}")
            idle()
            Thread.sleep(5)
        }
    }

    /** Idles until [text] shows. */
    fun waitFor(text: String, nth: Int = 1, timeoutMs: Long = 15_000): SemanticsNode =
        waitUntil("\"$text\" #$nth", timeoutMs) { find(text, nth) }

    fun shows(text: String): Boolean = find(text) != null

    /** Taps the centre of the node showing [text], scrolled first to mid-screen, clear of the bars. */
    fun tap(text: String, nth: Int = 1): AppDriver = apply {
        var node = waitFor(text, nth)
        val y = node.positionInWindow.y + node.size.height / 2f // unclipped, unlike boundsInWindow
        val scroller = generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }
        if (scroller != null && (y < host.height * 0.15f || y > host.height * 0.7f)) {
            scroller.config[SemanticsActions.ScrollBy].action?.invoke(0f, y - host.height / 2f)
            settle(600)
            untilStill("\"$text\"") { waitFor(text, nth).positionInWindow.y }
            node = waitFor(text, nth)
        }
        host.tap(node)
        idle()
    }

    /** Idles until [position] holds still over four steps: a scroll animates, and a tap while it runs only stops it. */
    fun untilStill(what: String, position: () -> Float): AppDriver = apply {
        var last = Float.NaN
        var still = 0
        waitUntil<Boolean>("$what at rest") {
            settle(100)
            val now = position()
            still = if (now == last) still + 1 else 0
            last = now
            (still >= 4).takeIf { it }
        }
    }

    /** Types into the enabled field whose label or placeholder is [field] (or the first field below that text). */
    fun type(field: String, text: String): AppDriver = apply {
        val target = waitUntil("field \"$field\"") {
            val fields = host.nodes().filter { SemanticsActions.SetText in it.config && SemanticsProperties.Disabled !in it.config }
            fields.firstOrNull { n -> labels(n, editable = false).any { field in it } } ?: find(field)?.let { label ->
                val top = label.boundsInWindow.top
                fields.filter { it.boundsInWindow.bottom > top }.minByOrNull { it.boundsInWindow.top }
            }
        }
        host.setText(target, text)
        idle()
    }

    /** Taps the top bar's navigation (back) icon: the clickable node nearest the top-left corner. */
    fun up(): AppDriver = apply {
        val node = host.nodes().filter { SemanticsActions.OnClick in it.config && !it.boundsInWindow.isEmpty }
            .minBy { it.boundsInWindow.top + it.boundsInWindow.left }
        host.tap(node)
        idle()
    }

    @Suppress("DEPRECATION")
    fun back(): AppDriver = apply { activity.onBackPressed(); idle() }

    fun png(file: File): File = host.savePng(file)

    companion object {
        const val PASSWORD = "segredo123"

        /**
         * Ends the earlier activities ([end]), starts the backend stand-in (once per JVM) and
         * launches MainActivity. Signed in, a new account is registered there and stored as the
         * app's session; [choseFree] records its "Continuar grátis" choice, so the app opens on
         * Home rather than the Paywall.
         */
        fun launch(signedIn: Boolean = true, choseFree: Boolean = signedIn): AppDriver {
            end()
            val app = RuntimeEnvironment.getApplication()
            TestBackend.server
            val store = AuthStore.get(app)
            var email: String? = null
            runBlocking {
                store.clear()
                if (signedIn) {
                    val res = RetrofitClient.api(app).register(RegisterDto("u${System.nanoTime()}@test.example", PASSWORD, "Ana"))
                    store.save(res.token, res.user.email, res.user.displayName)
                    email = res.user.email
                }
            }
            FreeChoiceStore(app).set(email, choseFree)
            return AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup(), email).also { launched += it }.settle(200)
        }

        private val launched = mutableListOf<AppDriver>()

        /**
         * Ends the activities launched so far, then runs the main looper while their cancelled
         * coroutines wind down. A session store write of theirs runs its edit on that looper: left
         * queued, it holds the store against the next launch's write from the main thread, or for
         * good once Robolectric empties the looper after the test. Test classes that launch call it
         * after each test.
         */
        fun end() {
            launched.onEach { if (!it.activity.isDestroyed) it.controller.pause().stop().destroy() }.lastOrNull()?.settle(200)
            launched.clear()
        }

        private fun labels(n: SemanticsNode, editable: Boolean = true): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { editable })

        private fun descriptions(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()
    }
}
