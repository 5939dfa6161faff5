/*
 * Draws the onboarding call-to-action text in bold white 11sp; the RowScope receiver restricts
 * calls to row content such as a button's content lambda.
 */
package app.tordafen.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Content of the onboarding step's call-to-action button. */
@Composable
internal fun RowScope.OnboardingStepCtaLabel(ctaLabel: String) {
    Text(
        text = ctaLabel,
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
