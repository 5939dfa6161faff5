/*
 * Rounded-corner shapes for cards, buttons and icon backgrounds.
 */
package app.tordafen.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object PactoShape {
    val card = RoundedCornerShape(24.dp)
    val cardSmall = RoundedCornerShape(16.dp)
    /**
     * This uses a 50 percent corner, not dp, so the ends stay fully round at any size.
     */
    val pill = RoundedCornerShape(50)
    val button = RoundedCornerShape(14.dp)
    /** The large call-to-action buttons. */
    val buttonLg = RoundedCornerShape(18.dp)
    val iconBg = RoundedCornerShape(14.dp)
}
