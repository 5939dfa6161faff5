package app.tordafen.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows done and total exactly as passed, with no bounds applied; done = 2, total = 5 gives "2/5".
 */
@Composable
internal fun PremiumTrilhaProgressChip(done: Int, total: Int) {
    Text(
        "$done/$total",
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
    )
}
