/*
 * Draws a back-arrow icon button whose tap calls onBack; being a composable function type, it can
 * be passed wherever such content is expected.
 */
package app.tordafen.ui.community

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class NavigationIconContent(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        IconButton(onClick = onBack) {
            // AutoMirrored flips the arrow in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
    }
}
