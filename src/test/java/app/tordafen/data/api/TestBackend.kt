package app.tordafen.data.api

import backend.BackendStandIn

/**
 * The backend stand-in, started once per test JVM before the first RetrofitClient.api() call;
 * starting it points the app's settings at it.
 */
object TestBackend {
    val server: BackendStandIn by lazy { BackendStandIn.start() }

    /** Makes an account paid, for a test of a paid path. Only test code may do this. */
    fun makePaid(userId: String) {
        server.subscriptions[userId] = SubscriptionDto("ACTIVE", plan = "PREMIUM", isActive = true, tier = "PREMIUM")
    }
}
