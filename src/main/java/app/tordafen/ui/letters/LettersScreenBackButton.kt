/*
 * Wraps onBack in an icon button usable as a composable lambda, with the icon supplied by
 * LettersScreenContent.backArrow.
 */
package app.tordafen.ui.letters

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class LettersScreenBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack, content = LettersScreenContent.backArrow())
    }
}
