/*
 * Draws a back-arrow icon button that calls onBack when tapped. It has an accessibility label and
 * uses the theme's onBackground tint.
 */
package app.tordafen.ui.partner

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
private fun PartnerScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Voltar", tint = MaterialTheme.colorScheme.onBackground) }
}
