package app.tordafen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

fun checkAuthRoute(route: State<Route>, overlay: MutableState<Overlay>) {

    // ─── Gate: Auth ─────────────────────────────────────────────────
    // Na rota Auth, nenhum overlay fica aberto.
    if (route.value == Route.Auth) {
        // Only the Auth route forces the overlay closed; other routes leave it untouched.
        overlay.value = Overlay.None
    }

}
