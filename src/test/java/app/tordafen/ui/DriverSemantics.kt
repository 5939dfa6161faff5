package app.tordafen.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.tordafen.AppDriver
import org.robolectric.Shadows.shadowOf

/** Taps the icon button whose content description is [description] (the driver finds texts only). */
internal fun AppDriver.tapIcon(description: String): AppDriver = apply {
    val node = host.nodes().firstOrNull { description in (it.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) }
        ?: throw AssertionError("no icon \"$description\"; texts: ${texts()}")
    host.tap(node)
    settle(300)
}

internal fun AppDriver.enabled(text: String): Boolean = SemanticsProperties.Disabled !in waitFor(text).config

/** Whether the text field labelled [label] shows its error state. */
internal fun AppDriver.fieldError(label: String): Boolean = field(label).config.getOrNull(SemanticsProperties.Error) != null

private fun AppDriver.field(label: String): SemanticsNode = host.nodes().first { n ->
    SemanticsActions.SetText in n.config && (n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).any { label in it.text }
}

/** The data of the next activity the app started (a dialer or WhatsApp link), or null. */
internal fun AppDriver.startedUri(): String? = shadowOf(activity).nextStartedActivity?.dataString

/** Opens the Mais menu's [entry]. */
internal fun AppDriver.open(entry: String): AppDriver = apply { tap("Mais").tap(entry).settle() }

/** A node's texts and content descriptions. */
internal fun labels(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
    n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/**
 * Waits for the node showing [text] (text or icon description) that sits nearest at or below
 * [anchor] (same row or card): a new post shows its text before its actions.
 */
internal fun AppDriver.near(anchor: String, text: String): SemanticsNode = waitUntil("\"$text\" near \"$anchor\"") {
    val y = find(anchor)?.boundsInWindow?.center?.y ?: return@waitUntil null
    host.nodes().filter { n -> labels(n).any { text in it } && n.boundsInWindow.center.y >= y - 5 }
        .minByOrNull { it.boundsInWindow.center.y - y }
}

internal fun AppDriver.tapNear(anchor: String, text: String): AppDriver = apply { host.tap(near(anchor, text)); idle() }

/** Scrolls the first scrollable to its end. */
internal fun AppDriver.scrollToEnd(): AppDriver = apply {
    fun scroller() = host.nodes().first { SemanticsActions.ScrollBy in it.config }
    scroller().config[SemanticsActions.ScrollBy].action!!(0f, 1e5f)
    idle(2000)
    untilStill("the scroll") { scroller().config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.value?.invoke() ?: 0f }
}
