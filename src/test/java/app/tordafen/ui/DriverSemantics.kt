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

/**
 * Scrolls the entry showing [text] to the middle, then taps it. The driver's own tap scrolls only
 * when the clipped bounds lie off screen; an entry wholly below the fold has empty ones at (0, 0).
 */
internal fun AppDriver.tapBelowFold(text: String): AppDriver = apply {
    val node = waitFor(text)
    val scroller = generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }
    scroller?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, node.positionInWindow.y + node.size.height / 2f - host.height / 2f)
    settle(600).tap(text)
}

internal fun AppDriver.enabled(text: String): Boolean = SemanticsProperties.Disabled !in waitFor(text).config

/** Whether the text field labelled [label] shows its error state. */
internal fun AppDriver.fieldError(label: String): Boolean = field(label).config.getOrNull(SemanticsProperties.Error) != null

private fun AppDriver.field(label: String): SemanticsNode = host.nodes().first { n ->
    SemanticsActions.SetText in n.config && (n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).any { label in it.text }
}

/** The data of the next activity the app started (a dialer or WhatsApp link), or null. */
internal fun AppDriver.startedUri(): String? = shadowOf(activity).nextStartedActivity?.dataString
