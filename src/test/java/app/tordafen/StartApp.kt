package app.tordafen

import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: the backend stand-in, MainActivity on Robolectric, and a person's taps and
 * typing read from standard input. After each step the screen is written as a PNG (under
 * `-Dstart.out`, default target/start) and its texts listed. Its name matches none of surefire's
 * test patterns, so `mvn test` leaves it out; `-Dtest=StartApp` selects it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val out = PrintStream(FileOutputStream(FileDescriptor.out), true)
        val dir = File(System.getProperty("start.out", "target/start"))
        val app = AppDriver.launch(signedIn = false).settle(1000)
        var step = 0
        out.println("Commands: tap <text> [#n] | type <label or placeholder> = <text> | back | wait | quit")
        while (true) {
            val png = app.png(File(dir, "step-%02d.png".format(step++)))
            out.println("── screen $png")
            app.texts().forEach { out.println("   $it") }
            out.print("> ")
            val line = readlnOrNull()?.trim() ?: return
            runCatching {
                when {
                    line == "quit" -> return
                    line == "back" -> app.back()
                    line == "wait" -> app.settle(2000)
                    line.startsWith("tap ") -> Regex("""tap (.+?)(?: #(\d+))?""").matchEntire(line)!!.destructured
                        .let { (text, nth) -> app.tap(text, nth.toIntOrNull() ?: 1) }
                    line.startsWith("type ") && "=" in line ->
                        line.substring(5).split("=", limit = 2).let { (f, t) -> app.type(f.trim(), t.trim()) }
                    else -> out.println("? $line")
                }
                app.settle()
            }.onFailure { out.println("! ${it.message}") }
        }
    }
}
