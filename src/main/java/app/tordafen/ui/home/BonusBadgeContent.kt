/*
 * Wraps a bonus amount string in a composable badge label, drawn as bold white 12sp text with
 * padding on all sides.
 */
package app.tordafen.ui.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding

class BonusBadgeContent(private val bonusBRL: String) {
    @Composable
    operator fun invoke() {
        // Only dots become commas, so "12.50" shows as "+R$ 12,50"; the string is not otherwise
        // parsed or reformatted.
        Text(
                "+R$ " + this.bonusBRL.replace('.', ','),
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold)
    }
}
