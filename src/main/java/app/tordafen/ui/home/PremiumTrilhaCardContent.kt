/*
 * Builds the trail card body: a header row with the trail label, a fixed 30 DIAS tag and a
 * done/total chip, then one of three bodies chosen from todayItem, done and total. A non-null
 * todayItem takes precedence, so a lesson is offered even when done already equals total. Only
 * when there is no item does the done >= total test pick the finished state, and every other case
 * falls to the waiting state. The composable holds no state and leaves navigation to the caller:
 * onContinue receives the lesson day, and onSeeAll is wired to the outlined button in every
 * branch.
 */
package app.tordafen.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.tordafen.data.api.LessonItemDto
import app.tordafen.ui.theme.PactoShape
import app.tordafen.ui.theme.ink

/**
 * Content of the premium trail card: header with progress chip, then either
 * today's lesson, the "trail completed" state, or the waiting state.
 */
@Composable
internal fun PremiumTrilhaCardContent(
    todayItem: LessonItemDto?,
    done: Int,
    total: Int,
    onSeeAll: () -> Unit,
    onContinue: (Int) -> Unit,
) {
    Column(modifier = Modifier.padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "TRILHA",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "·",
                color = Color.White.copy(alpha = 0.5f),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "30 DIAS",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp,
            )
            // The weighted spacer absorbs the free width of the row and pushes the progress chip
            // to the right edge, while the label texts keep their natural size.
            Spacer(Modifier.weight(1f))
            Surface(
                shape = PactoShape.pill,
                color = ink.copy(alpha = 0.2f),
            ) {
                // The counts are shown as given. For example, done = 4 and total = 30 gives 4/30;
                // nothing here clamps done to total.
                Text(
                    text = "$done/$total",
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // todayItem is a function parameter, so after this null check the compiler smart-casts it
        // to non-null, both in this branch and inside the onClick lambda below.
        if (todayItem != null) {
            Text(
                text = "Aula de hoje · Dia ${todayItem.day}",
                color = ink.copy(alpha = 0.6f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "${todayItem.emoji}  ${todayItem.title}",
                color = ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 24.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "${todayItem.estimatedMinutes} min · ${todayItem.category}",
                color = ink.copy(alpha = 0.6f),
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // With weight(1f) the start button takes all the width left after the outlined
                // button, which keeps its intrinsic width. Both buttons share the 48 dp height.
                Button(
                    onClick = { onContinue(todayItem.day) },
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = PactoShape.button,
                    colors = ButtonDefaults.buttonColors(containerColor = ink, contentColor = Color.White),
                ) {
                    Text("Começar aula", fontWeight = FontWeight.ExtraBold)
                }
                OutlinedButton(
                    onClick = onSeeAll,
                    modifier = Modifier.height(48.dp),
                    shape = PactoShape.button,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = ink),
                    border = BorderStroke(2.dp, ink.copy(alpha = 0.3f)),
                ) {
                    Text("Ver trilha", fontWeight = FontWeight.Bold)
                }
            }
        } else if (done >= total) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.EmojiEvents,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = ink,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = "Trilha completa!",
                    color = ink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Você concluiu as $total lições.",
                color = ink.copy(alpha = 0.8f),
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(14.dp))
            // Uses the same outlined style as the other branches but sets no fixed height, so the
            // button sizes to its label, unlike the 48 dp buttons in the lesson branch.
            OutlinedButton(
                onClick = onSeeAll,
                shape = PactoShape.button,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = ink),
                border = BorderStroke(2.dp, ink.copy(alpha = 0.3f)),
            ) {
                Text("Rever lições", fontWeight = FontWeight.Bold)
            }
        } else {
            // This covers done < total with no lesson for today, for example done = 5 and total =
            // 30. The text tells the user that the next lesson opens after another clean day, and
            // the trail list stays reachable through the button below.
            Text(
                text = "1 lição por dia limpo",
                color = ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Continue mais um dia para liberar a próxima aula.",
                color = ink.copy(alpha = 0.8f),
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(14.dp))
            OutlinedButton(
                onClick = onSeeAll,
                shape = PactoShape.button,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = ink),
                border = BorderStroke(2.dp, ink.copy(alpha = 0.3f)),
            ) {
                Text("Ver trilha", fontWeight = FontWeight.Bold)
            }
        }
    }
}
