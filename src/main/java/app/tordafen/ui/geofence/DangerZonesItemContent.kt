package app.tordafen.ui.geofence

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Renders one preset card; tapping it opens the add dialog.
internal class DangerZonesItemContent(
    private val items: List<Pair<String, String>>,
    private val showAddDialog: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The pair's first value is the preset's name and its second is its emoji.
        val (name, emoji) = items[index]
        // Every card sets the same flag, so the tapped preset is not passed to the dialog.
        Surface(
            onClick = { showAddDialog.value = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = CARD_BG,
            shadowElevation = 2.dp,
            content = { dangerZonesCardContent(name, emoji) }
        )
    }
}

/** A preset's card body: its emoji and name. */
@Composable
internal fun dangerZonesCardContent(name: String, emoji: String) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(emoji, fontSize = 16.sp)
        Spacer(Modifier.width(8.dp))
        Text(name, fontSize = 13.sp, color = INK)
    }
}
