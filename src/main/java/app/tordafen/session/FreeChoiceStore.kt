package app.tordafen.session

import android.content.Context
import android.content.SharedPreferences

/**
 * Device-local record of which accounts chose to use the app for free. Accounts are stored by
 * their hashed key (see [PaywallChoice.accountKey]), never by the raw email.
 */
class FreeChoiceStore(ctx: Context) {
    private val prefs: SharedPreferences =
        ctx.applicationContext.getSharedPreferences("tordafen_prefs", Context.MODE_PRIVATE)

    fun hasChosenFree(email: String?): Boolean {
        // A missing email, or one without '@', reads as never having chosen free.
        val key = PaywallChoice.accountKey(email) ?: return false
        return prefs.getStringSet(KEY, emptySet())?.contains(key) == true
    }

    fun set(email: String?, choseFree: Boolean) {
        val key = PaywallChoice.accountKey(email) ?: return
        // SharedPreferences does not allow changing the set it returns, so edits go to this copy;
        // a missing entry starts empty.
        val current = prefs.getStringSet(KEY, emptySet())?.toMutableSet() ?: mutableSetOf()
        // add and remove return false when nothing changes, so repeating the same choice skips the
        // write.
        val changed = if (choseFree) current.add(key) else current.remove(key)
        if (changed) {
            prefs.edit().putStringSet(KEY, current).apply() // writes a copy, never the set returned by prefs
        }
    }

    companion object {
        private const val KEY = "free_choice_accounts"
    }
}
