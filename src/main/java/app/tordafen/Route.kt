/*
 * Route is a closed set of four singleton top-level screens.
 */
package app.tordafen

/** Top-level destinations. */
sealed interface Route {
    data object Loading : Route
    data object Auth : Route
    data object Paywall : Route
    data object Home : Route
}
