/*
 * Shows a back-arrow icon button whose tap runs the onBack callback given at construction.
 */
package app.tordafen.ui.coach

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class BackButtonContent(private val onBack: () -> Unit) {
    @Composable operator fun invoke() {
        // The callback is passed as is, so a tap does nothing beyond calling onBack.
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar") }
    }
}
