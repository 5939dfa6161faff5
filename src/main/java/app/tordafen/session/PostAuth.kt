package app.tordafen.session

/**
 * Side-effects after a successful verification: re-arm the heartbeat and sync the blocklist.
 */
object PostAuth {
    /**
     * Heartbeat runs first; if it throws, the blocklist sync is skipped.
     */
    fun run(scheduler: PostAuthScheduler) {
        scheduler.heartbeatNow()
        scheduler.syncBlocklistNow()
    }
}
