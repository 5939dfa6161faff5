package app.tordafen.session

import app.tordafen.Route
import java.security.MessageDigest

/**
 * Paywall-choice policy, keyed by the signed-in account.
 *
 * The account is stored as a SHA-256 of the normalized email, not the raw email.
 */
object PaywallChoice {

    /** Stable, non-PII key for the account: trimmed + lowercased email hashed; null when missing or without '@'. */
    fun accountKey(email: String?): String? {
        val e = email?.trim()?.lowercase() ?: return null
        // A blank email trims to an empty string with no '@', so it also gets no key.
        if ("@" !in e) return null
        val bytes = MessageDigest.getInstance("SHA-256").digest(e.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character key.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Where to land. An active or trialing account goes to Home; otherwise Home only if the
     * account chose free, else the paywall.
     */
    fun route(isActive: Boolean, isTrialing: Boolean, choseFree: Boolean): Route =
        if (isActive || isTrialing || choseFree) Route.Home else Route.Paywall

    /** Whether to forget the persisted free choice: once the account is active or trialing. */
    fun shouldForgetChoice(isActive: Boolean, isTrialing: Boolean): Boolean =
        isActive || isTrialing
}
