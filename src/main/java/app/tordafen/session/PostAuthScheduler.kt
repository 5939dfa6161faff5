package app.tordafen.session

/**
 * The post-auth side-effects, injected into [PostAuth] so it can be used without a WorkManager
 * instance.
 */
interface PostAuthScheduler {
    /** Run the heartbeat now. */
    fun heartbeatNow()

    /** Sync the blocklist now. */
    fun syncBlocklistNow()
}
