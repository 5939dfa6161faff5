package app.tordafen.ui.financial

/** One financial milestone with its amount, required days and progress state. */
internal data class FinancialMilestone(
    val emoji: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val amountCents: Int = 0,
    val daysRequired: Int = 0,
    val daysRemaining: Int = 0,
    val achieved: Boolean = false,
    val current: Boolean = false,
    val progress: Float = 0f
)
