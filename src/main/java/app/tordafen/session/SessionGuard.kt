package app.tordafen.session

import app.tordafen.Route

/**
 * Only a missing or blank token on Home or Paywall sends the user to Auth.
 */
object SessionGuard {
    /**
     * Resolve which route to present after a token change. Returning null means "leave the
     * navigation unchanged"; a missing or blank token while on Home/Paywall sends the user to Auth.
     */
    fun routeOnTokenChange(current: Route, token: String?): Route? =
        if (!token.isNullOrBlank() || (current != Route.Home && current != Route.Paywall)) null else Route.Auth
}
