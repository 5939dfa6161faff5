package app.tordafen.ui.diary

/** A thought the user chose to challenge and save: the raw thought, the recognized distortion, the response. */
internal data class SavedChallenge(
    val thought: String,
    val distortion: String,
    val rationalResponse: String
)
