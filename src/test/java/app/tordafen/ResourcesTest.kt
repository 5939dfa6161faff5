/*
 * Robolectric tests for resources. One test parses the R.java that aapt generated under
 * target/aapt/r with two regexes and checks, by reflection, that each id equals the checked-in R's
 * value and that both hold the same set of names. The other test checks that the string and layout
 * lookups the code makes resolve.
 */
package app.tordafen

import android.app.Application
import android.view.LayoutInflater
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The resources that aapt packages keep the checked-in R's ids, and the code's lookups resolve. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun checkedInRMatchesAapt() {
        val generated = File("target/aapt/r").walk().first { it.name == "R.java" }.readText()
        // The non-greedy body stops at a newline, four spaces and a brace, which closes one nested
        // class; DOT_MATCHES_ALL lets it span lines.
        val classRe = Regex("""public static final class (\w+) \{(.*?)\n    \}""", RegexOption.DOT_MATCHES_ALL)
        val fieldRe = Regex("""public static final int (\w+)=(0x[0-9a-f]+);""")
        val seen = mutableSetOf<String>()
        for (c in classRe.findAll(generated)) {
            val type = c.groupValues[1]
            for (f in fieldRe.findAll(c.groupValues[2])) {
                val (name, hex) = f.destructured
                val field = Class.forName("app.tordafen.R$$type").getField(name)
                // Parsing as Long and then narrowing keeps ids with the high bit set from
                // overflowing Int parsing; for example 0x7f010000 gives 2130771968.
                assertEquals("R.$type.$name", hex.removePrefix("0x").toLong(16).toInt(), field.getInt(null))
                seen += "$type.$name"
            }
        }
        val declared = R::class.java.declaredClasses.flatMap { c -> c.fields.map { "${c.simpleName}.${it.name}" } }
        // Set equality also fails on fields that are checked in but that aapt no longer generates.
        assertEquals(declared.toSet(), seen)
    }

    @Test
    fun codeLookupsResolve() {
        assertEquals("Pacto", ctx.getString(R.string.app_name))
        val view = LayoutInflater.from(ctx).inflate(R.layout.widget_streak, null)
        for (id in listOf(R.id.widget_streak_count, R.id.widget_streak_label, R.id.widget_streak_subtitle)) {
            // Each of the widget's text views must carry default text in the layout.
            assertTrue(view.findViewById<TextView>(id).text.isNotEmpty())
        }
    }
}
