/*
 * Draws one row of a report-reason list, where every row shares one MutableState<Int> holding the
 * chosen index, so a tap on one row's button restyles the whole list.
 */
package app.tordafen.ui.community

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A single row in the report reason list: emoji, label and a select button.
 */
@Composable
internal fun ReportReasonRow(
    reason: ReportReason,
    index: Int,
    selected: MutableState<Int>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(reason.emoji, fontSize = 16.sp)
        Spacer(Modifier.width(10.dp))
        // The weight(1f) lets the label fill the leftover width, which pushes the button to the
        // row's right edge.
        Text(
            reason.label,
            color = if (index == selected.value) Color(0xFF12110F) else TEXT,
            fontSize = 13.sp,
            fontWeight = if (index == selected.value) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.weight(1f)
        )
        // Tapping stores this row's index, so with selected at 2, tapping row 1 sets it to 1 and
        // row 2 goes back to "Select"; tapping the chosen row again changes nothing, so there is
        // no deselect.
        TextButton(onClick = { selected.value = index }) {
            // Uses the same index comparison as the label above, so the button caption always
            // agrees with the bold label.
            Text(
                if (index == selected.value) "Selected" else "Select",
                color = if (index == selected.value) Color(0xFFFF8A65) else PURPLE_GLOW
            )
        }
    }
}
