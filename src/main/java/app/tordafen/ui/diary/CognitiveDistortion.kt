package app.tordafen.ui.diary

/** A recognized thought pattern: the name, trigger keywords, the explanation and a rational response. */
internal data class CognitiveDistortion(
    val name: String,
    val keywords: List<String>,
    val explanation: String,
    val rationalResponse: String
)
