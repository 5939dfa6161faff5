/*
 * Loads the clean-streak leaderboard once and shows it as a lazy list. The rows are an optional
 * error line, an optional "your position" line, and then one card per entry in the order received.
 * Both results come from one remembered board state, which stays null until the load succeeds.
 */
package app.tordafen.ui.leaderboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.data.api.LeaderboardDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.ui.community.NavigationIconContent
import app.tordafen.ui.theme.acid
import app.tordafen.ui.theme.blood
import app.tordafen.ui.theme.ink
import app.tordafen.ui.theme.muted
import app.tordafen.ui.theme.paper

/** The clean-streak ranking: names and clean days in the server's order, the user's row highlighted. */
@Composable
fun LeaderboardScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so the API client is created once per composition.
    val api = remember { RetrofitClient.api(context) }
    var board by remember { mutableStateOf<LeaderboardDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Runs once on entry. A failure leaves board null, so the list shows only the error line and
    // no entries.
    LaunchedEffect(Unit) {
        runCatching { api.streakLeaderboard() }.onSuccess { board = it }.onFailure { error = it.message ?: "Erro ao carregar o ranking" }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Ranking", fontWeight = FontWeight.ExtraBold) }, navigationIcon = { NavigationIconContent(onBack)() }) },
        containerColor = paper,
    ) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The error becomes a list item of its own, so it scrolls together with the rows.
            error?.let { item { Text(it, color = blood, fontSize = 13.sp) } }
            // The position line appears only when the server sends myPosition; without a board it
            // is skipped.
            board?.myPosition?.let { pos ->
                item { Text("posição $pos de ${board?.totalParticipants}", color = muted, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            }
            // orEmpty yields no rows while loading or after a failure.
            itemsIndexed(board?.entries.orEmpty()) { i, e ->
                Surface(
                    Modifier.fillMaxWidth(), RoundedCornerShape(16.dp),
                    color = if (e.isYou) acid.copy(alpha = 0.15f) else Color.White, shadowElevation = 1.dp,
                ) {
                    // Each row has a fixed 40dp rank column, a name that takes the remaining width
                    // through weight(1f), and the day count at the end.
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The rank comes from the list index, not from the server: the first entry
                        // reads "1º" and the fifth "5º", so it is right only if the server sends
                        // entries sorted.
                        Text("${i + 1}º", color = acid, fontWeight = FontWeight.ExtraBold, modifier = Modifier.width(40.dp))
                        Text(
                            if (e.isYou) "${e.name} (você)" else e.name, color = ink, modifier = Modifier.weight(1f),
                            fontWeight = if (e.isYou) FontWeight.Bold else FontWeight.Normal,
                        )
                        Text("${e.days} dias", color = ink, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
