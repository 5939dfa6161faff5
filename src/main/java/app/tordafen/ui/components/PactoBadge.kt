/*
 * Holds one badge tier: its identifier, display label and minimum streak.
 */
package app.tordafen.ui.components

data class PactoBadge(
    val id: String,
    val label: String,
    val minDays: Int
)
