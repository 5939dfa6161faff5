/*
 * Defines a composable class whose invoke draws a home-screen card as one row: an icon, a text
 * column, then an arrow. All styling comes from the theme values acid, ink, muted, PactoShape and
 * PactoElevation.
 */
package app.tordafen.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.ui.theme.acid
import app.tordafen.ui.theme.ink
import app.tordafen.ui.theme.muted
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.tordafen.ui.theme.PactoElevation
import app.tordafen.ui.theme.PactoShape

/**
 * The whole full-width white card is the tap target and calls onSettingsTap; its inner content
 * asks to turn on the adult-site block.
 */
class HomeScreenSettingsSurface(private val onSettingsTap: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Passing onClick to Surface makes the Surface itself clickable, so no inner element needs
        // its own handler.
        Surface(
            color = Color.White,
            shape = PactoShape.card,
            shadowElevation = PactoElevation.cardFlat,
            modifier = Modifier.fillMaxWidth(),
            onClick = onSettingsTap,
        ) {
            // The 16dp padding sits inside the Surface, so the clickable area includes it.
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // contentDescription is null on both icons, so accessibility services treat them
                // as decorative and read only the two text lines.
                Icon(Icons.Filled.VisibilityOff, contentDescription = null, tint = acid, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left after the icons and spacer,
                // which pushes the arrow to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Bloquear sites adultos", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("Ative nas configurações", color = muted, fontSize = 12.sp)
                }
                Icon(Icons.Filled.ArrowForward, contentDescription = null, tint = acid, modifier = Modifier.size(16.dp))
            }
        }
    }
}
