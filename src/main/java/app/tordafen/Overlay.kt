package app.tordafen

/**
 * What is overlaid on top of the current route. Kept as a separate state
 * instead of real navigation routes, so it can be opened from anywhere
 * without a nav controller.
 */
sealed interface Overlay {
    /**
     * None means nothing is drawn over the current route. Every other case covers it, so only one
     * overlay can be open at a time.
     */
    data object None : Overlay
    data object Panic : Overlay
    data object Settings : Overlay
    data object Leaderboard : Overlay
    data object Contacts : Overlay
    data object Lessons : Overlay
    /**
     * This is the only case that carries data. Two values with the same day compare equal, so
     * reopening that day is no state change.
     */
    data class LessonDetail(val day: Int) : Overlay
    data object Diary : Overlay
    data object Community : Overlay
    data object PartnerAlerts : Overlay
    data object PanicCoach : Overlay
    data object DangerZones : Overlay
    data object CbtChallenge : Overlay
    data object CpfExclusion : Overlay
    data object CustomBlocklist : Overlay
    /** Casal. Surface de parceiro. */
    data object Partner : Overlay
    /** Cofre. */
    data object Cofre : Overlay
    /** Cartas. */
    data object Letters : Overlay
    /** Roadmap financeiro pessoal. */
    data object FinancialRoadmap : Overlay
    /** Wizard de onboarding. */
    data object OnboardingWizard : Overlay
}
