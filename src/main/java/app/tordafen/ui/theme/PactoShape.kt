package app.tordafen.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object PactoShape {
    val Card = RoundedCornerShape(24.dp)
    val CardSmall = RoundedCornerShape(16.dp)
    /**
     * Here 50 is a percent, not dp. The ends are fully rounded at any height.
     */
    val Pill = RoundedCornerShape(50)
    val Button = RoundedCornerShape(14.dp)
    val IconBg = RoundedCornerShape(14.dp)
}
