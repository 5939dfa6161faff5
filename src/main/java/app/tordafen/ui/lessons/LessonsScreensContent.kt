/*
 * Holds prebuilt composable lambdas, grouped by screen, whose types fit slot parameters such as a
 * title, a navigation icon or a lazy list item. Each lambda is stored in a property and created
 * once, so every use gets the same instance. The dark content draws with the file-private INK
 * colour.
 */
package app.tordafen.ui.lessons

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used as the icon tint and title colour below; private, so only this file's content uses it.
 */
private val INK = Color(0xFF12110F)

// Shared, state-free composable content reused by the lesson screens.
object LessonsScreensContent {

    object LessonDetail {

        /**
         * Accessibility services read "Voltar" as the icon's description.
         */
        internal val backIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Voltar",
                tint = INK,
            )
        }

        /**
         * Because padding comes before fillMaxWidth, the text fills the width left after 16dp on
         * each side, and TextAlign.Center centres it there.
         */
        internal val completedLabel: @Composable () -> Unit = {
            Text(
                "✓ Lição concluída",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
            )
        }

    }

    object Lessons {

        internal val title: @Composable () -> Unit = {
            Text(
                "Trilha 30 dias",
                fontWeight = FontWeight.ExtraBold,
                color = INK,
            )
        }

        internal val backIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Voltar",
                tint = INK,
            )
        }

        /**
         * The LazyItemScope receiver lets this be passed as lazy list item content. It adds 24dp
         * of empty height where it is placed.
         */
        internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
            Spacer(Modifier.height(24.dp))
        }

    }

}
