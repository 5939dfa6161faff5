/*
 * Lists three breathing phases, each with a label and seconds.
 */
package app.tordafen.ui.panic

enum class BreathPhase(val label: String, val durationSeconds: Int) {
    INSPIRE("INSPIRE", 4),
    SEGURE("SEGURE", 7),
    EXPIRE("EXPIRE", 8),
}
