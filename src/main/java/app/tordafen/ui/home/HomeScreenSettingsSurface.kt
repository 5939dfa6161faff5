package app.tordafen.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.tordafen.ui.theme.PactoElevation
import app.tordafen.ui.theme.PactoShape

/**
 * The whole full-width white card is the tap target and calls onSettingsTap; its inner content
 * comes from a fixed lambda.
 */
class HomeScreenSettingsSurface(private val onSettingsTap: () -> Unit) {
    @Composable
    operator fun invoke() {
        Surface(
            color = Color.White,
            shape = PactoShape.card,
            shadowElevation = PactoElevation.cardFlat,
            modifier = Modifier.fillMaxWidth(),
            onClick = onSettingsTap,
            content = `ComposableSingletons$HomeScreenV2Kt`.INSTANCE.`getLambda_2$app_release`()
        )
    }
}
