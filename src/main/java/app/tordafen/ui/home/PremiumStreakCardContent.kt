/*
 * Draws the body of the streak card: a centered, padded column on the gradient background that
 * stacks a caption, the animated day count, a singular or plural unit label, an optional badge
 * chip, an optional shield meter and a share button. The caller owns every value. The large number
 * comes from animatedDays, while the wording and the glow come from days and isMilestone, so the
 * number can count up while the label already fits the final total. Tapping share only forwards to
 * onShare; nothing is stored here.
 */
package app.tordafen.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.ui.components.BadgeChip
import app.tordafen.ui.components.PactoBadge
import app.tordafen.ui.components.acidGlow
import app.tordafen.ui.theme.PactoShape
import app.tordafen.ui.theme.acid
import app.tordafen.ui.theme.heroCardGradient
import app.tordafen.ui.theme.muted

/**
 * Holds no remember or side effects, so what it shows changes only with its parameters and with
 * the animatedDays state it reads below.
 */
@Composable
internal fun PremiumStreakCardContent(
    days: Int,
    isMilestone: Boolean,
    badge: PactoBadge?,
    shields: Int,
    animatedDays: State<Int>,
    onShare: () -> Unit,
) {
    Box(
        modifier = Modifier.background(heroCardGradient),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "VOC\u00CA EST\u00C1 H\u00C1",
                color = acid.copy(alpha = 0.7f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp
            )

            Spacer(Modifier.height(8.dp))

            // Reading animatedDays.value during composition subscribes this scope to the state, so
            // each animation tick recomposes the text with the new count. The glow modifier is
            // switched on only when isMilestone is true.
            Text(
                text = animatedDays.value.toString(),
                modifier = Modifier.acidGlow(enabled = isMilestone),
                color = acid,
                fontSize = 100.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 100.sp
            )

            // The form is chosen from days, not from the animated value. For example, days = 1
            // gives the singular, and 0, 2 or any other count gives the plural, so the label does
            // not flip while the number animates past 1.
            Text(
                text = if (days == 1) "DIA SEM APOSTAR" else "DIAS SEM APOSTAR",
                color = acid.copy(alpha = 0.8f),
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp
            )

            // The 16 dp gap is added only together with the chip, so a null badge leaves no extra
            // space.
            if (badge != null) {
                Spacer(Modifier.height(16.dp))
                BadgeChip(badge)
            }

            // The meter appears only with at least one shield. For shields = 2 it draws two acid
            // icons, one dimmed icon and the text 2/3.
            if (shields > 0) {
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier
                        .background(acid.copy(alpha = 0.06f), PactoShape.pill)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    repeat(shields) {
                        Icon(
                            Icons.Filled.Shield,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = acid
                        )
                    }
                    // Remaining slots of the 3 available shields are shown dimmed
                    repeat(3 - shields) {
                        Icon(
                            Icons.Filled.Shield,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = muted.copy(alpha = 0.2f)
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "$shields/3 escudos",
                        color = acid,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // This 20 dp gap is fixed and comes before the button whether or not the badge or the
            // shield meter was drawn.
            Spacer(Modifier.height(20.dp))

            // A flat pill button with zero default elevation and a 10% acid container; the click
            // goes straight to onShare.
            Button(
                onClick = onShare,
                shape = PactoShape.pill,
                colors = ButtonDefaults.buttonColors(
                    containerColor = acid.copy(alpha = 0.10f),
                    contentColor = acid
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 0.dp
                )
            ) {
                Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text("COMPARTILHAR", fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
            }
        }
    }
}
