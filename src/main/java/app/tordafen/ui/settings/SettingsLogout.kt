/*
 * Clears stored auth state, and once that suspend call finishes, notifies the caller.
 */
package app.tordafen.ui.settings

import app.tordafen.data.auth.AuthStore

internal suspend fun logout(store: AuthStore, onLogout: () -> Unit) {
    store.clear()
    onLogout()
}
