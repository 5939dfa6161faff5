package app.tordafen.ui.panic

/**
 * A panic-mode phase: its label, the message shown for it and a tip.
 */
data class Phase(
    val label: String,
    val message: String,
    val tip: String,
)
