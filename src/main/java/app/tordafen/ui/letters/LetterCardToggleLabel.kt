/*
 * Draws a card's toggle label from the shared expanded state, with one text when expanded and
 * another when collapsed, always in INK.
 */
package app.tordafen.ui.letters

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LetterCardToggleLabel(
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(text = if (letterCardExpanded(expanded)) "Mostrar menos" else "Ler tudo", color = INK)
    }
}
