/*
 * Sends a device status heartbeat for a signed-in user when HeartbeatPolicy's throttle allows it.
 * The time of the last successful send is kept in private preferences.
 */
package app.tordafen.service

import android.content.Context
import android.provider.Settings
import android.util.Log

import app.tordafen.BuildConfig
import app.tordafen.data.api.HeartbeatDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.auth.AuthStore

import java.util.TimeZone

import retrofit2.HttpException

object Heartbeat {
  private const val TAG = "PactoHeartbeat"
  private const val PREFS = "pacto_heartbeat"
  private const val KEY_LAST = "last_sent_ms"

  /**
   * Takes ANDROID_ID. A lookup that fails or gives a value shorter than three characters yields
   * null, and then no heartbeat is sent.
   */
  fun deviceId(ctx: Context): String? {
    return runCatching {
      Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull()?.takeIf { it.length >= 3 }
  }

  fun payload(ctx: Context): HeartbeatDto? {
    val id = deviceId(ctx) ?: return null
    return HeartbeatPolicy.payload(
      deviceId = id,
      protectionOn = BlockerVpnService.isRunning(),
      appVersion = BuildConfig.VERSION_NAME,
      timezone = TimeZone.getDefault().id,
    )
  }

  /**
   * Returns false only when HeartbeatPolicy asks for a retry. For example, a 503 gives RETRY and
   * false, while a 401 gives STOP and true.
   */
  suspend fun send(ctx: Context, force: Boolean): Boolean {
    val app = ctx.applicationContext
    val token = AuthStore.get(app).tokenBlocking()
    if (token.isNullOrBlank()) return true

    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    if (!HeartbeatPolicy.shouldSend(prefs.getLong(KEY_LAST, 0L), now, force)) return true

    val body = payload(app) ?: return true
    val err = runCatching {
      RetrofitClient.api(app).heartbeat(body)
    }.exceptionOrNull()

    if (err == null) prefs.edit().putLong(KEY_LAST, now).apply()
    else Log.v(TAG, "heartbeat falhou: ${err.message}")

    // A failure without an HTTP response becomes -1, which is retried, and success leaves the code
    // null.
    val code = err?.let { (it as? HttpException)?.code() ?: -1 }
    return HeartbeatPolicy.outcome(code) != HeartbeatPolicy.Outcome.RETRY
  }
}
