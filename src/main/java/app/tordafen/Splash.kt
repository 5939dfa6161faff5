/*
 * Defines the app's color palette and a full-screen centered loading spinner, plus a helper
 * returning the current Compose Context. BG is internal so other surfaces can share it, while the
 * remaining colors stay private to this file.
 */
package app.tordafen

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

// ─────────────────────────────── palette ─────────────────────────────────────

internal val BG = Color(0xFFF5F3F0)
private val INK = Color(0xFF12110F)
private val ACCENT = Color(0xFFD97706)
private val MUTED = Color(0xFF78716C)

// ───────────────────────────── primitives ────────────────────────────────────

@Composable
internal fun Splash() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner is drawn in INK over whatever background the caller provides.
        CircularProgressIndicator(color = INK)
    }
}

/**
 * Reads LocalContext, so it can only be called during composition.
 */
@Composable
fun rememberContext(): Context = LocalContext.current
