/*
 * Warns the signed-in user when the device's last known position lies inside a saved danger zone.
 * doWork stops early when there is no token, no location permission, no fix or no zones. Otherwise
 * it reads zones from one preferences file and per-zone alert times from another, measures each
 * distance with distanceBetween and posts through showDangerZoneAlert. Every exit returns success,
 * so WorkManager never retries a run.
 */
package app.tordafen.service

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import app.tordafen.MainActivity
import app.tordafen.TordaFenApp
import app.tordafen.data.auth.AuthStore

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class GeofenceCheckWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

  override suspend fun doWork(): Result {
    val token = AuthStore.get(applicationContext).tokenBlocking()
    // Without a session token nothing is checked, and returning success rather than failure keeps
    // the job from being retried.
    if (token.isNullOrBlank()) return Result.success()

    // Verificar permissão de localização
    if (ContextCompat.checkSelfPermission(
        applicationContext, Manifest.permission.ACCESS_FINE_LOCATION
      ) != PackageManager.PERMISSION_GRANTED &&
      ContextCompat.checkSelfPermission(
        applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION
      ) != PackageManager.PERMISSION_GRANTED) {
      // Fine or coarse permission is enough on its own, so the run stops only when both are
      // missing.
      return Result.success()
    }

    val loc = getLastKnownLocation()
    if (loc == null) return Result.success()

    val prefs = applicationContext.getSharedPreferences(
      "danger_zones", Context.MODE_PRIVATE
    )
    val alertPrefs = applicationContext.getSharedPreferences(
      "geofence_alerts", Context.MODE_PRIVATE
    )

    // Zones are stored as a count plus indexed keys zone_<i>_name, _lat, _lng and _radius, and a
    // missing count reads as zero.
    val count = prefs.getInt("zone_count", 0)
    if (count == 0) return Result.success()

    val now = System.currentTimeMillis()

    for (i in 0 until count) {
      // An index with no name is skipped. Coordinates are stored as floats and widened here, and
      // the radius defaults to 200 metres.
      val name = prefs.getString("zone_${i}_name", null) ?: continue
      val lat = prefs.getFloat("zone_${i}_lat", 0f).toDouble()
      val lng = prefs.getFloat("zone_${i}_lng", 0f).toDouble()
      val radius = prefs.getInt("zone_${i}_radius", 200)

      // A point at exactly 0,0 is the default for missing coordinates, so it counts as an unset
      // zone.
      if (lat == 0.0 && lng == 0.0) continue

      val distance = distanceBetween(loc.latitude, loc.longitude, lat, lng)

      if (distance <= radius) {
        // The timestamp is keyed by zone index, not by name. The limit is 2 * 60 * 60 * 1000 =
        // 7,200,000 ms, so an alert at 10:00 blocks that zone until 12:00.
        val lastAlert = alertPrefs.getLong("last_alert_$i", 0L)
        // Rate limit: máximo 1 alerta a cada 2h por zona
        if (now - lastAlert >= 2 * 60 * 60 * 1000) {
          // The time is saved before the notification is tried, so the two-hour window starts even
          // when notifications are disabled.
          alertPrefs.edit().putLong("last_alert_$i", now).apply()
          showDangerZoneAlert(name, distance.toInt())
          Log.i(TAG, "Alerta de zona de perigo: $name (${distance.toInt()}m)")
        }
      }
    }

    return Result.success()
  }

  /**
   * Among enabled providers only, this keeps the cached fix with the smallest accuracy value,
   * which is the most precise. It returns null when no provider has a fix or the lookup throws.
   */
  @Suppress("MissingPermission")
  private fun getLastKnownLocation(): Location? {
    return try {
      val lm = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      val providers = lm.getProviders(true)
      var best: Location? = null
      for (provider in providers) {
        val loc = lm.getLastKnownLocation(provider) ?: continue
        if (best == null || loc.accuracy < best.accuracy) best = loc
      }
      best
    } catch (e: Exception) {
      Log.v(TAG, "Falha ao obter localizacao: ${e.message}")
      null
    }
  }

  private fun showDangerZoneAlert(zoneName: String, distance: Int) {
    if (!NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) return

    val phrases = listOf(
      "Você está a ${distance}m de \"$zoneName\". Lembre do seu pacto.",
      "Zona de perigo: \"$zoneName\" está perto. Você é mais forte que a fissura.",
      "Alerta: você está próximo de \"$zoneName\". Que tal ligar pro seu padrinho?"
    )

    val openApp = Intent(applicationContext, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    val openPi = PendingIntent.getActivity(
      applicationContext, 30, openApp,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // Every alert uses the same NOTIF_ID, so a new alert replaces the previous one. Tapping it
    // opens MainActivity and dismisses the notification.
    val n = NotificationCompat.Builder(applicationContext, TordaFenApp.CHANNEL_PARTNER)
      .setSmallIcon(android.R.drawable.ic_dialog_alert)
      .setContentTitle("⚠️ Zona de perigo próxima")
      .setContentText(phrases.random())
      .setStyle(NotificationCompat.BigTextStyle().bigText(phrases.random()))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(openPi)
      .build()

    runCatching {
      NotificationManagerCompat.from(applicationContext).notify(NOTIF_ID, n)
    }
  }

  companion object {
    private const val TAG = "PactoGeofence"
    private const val NOTIF_ID = 9303

    /**
     * Computes the haversine distance in metres on a sphere of radius 6,371,000 m. For example,
     * two points 0.001° of latitude apart give dLat ≈ 1.745e-5 rad, which is about 111 m.
     */
    fun distanceBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
      val dLat = Math.toRadians(lat2 - lat1)
      val dLng = Math.toRadians(lon2 - lon1)
      val a = sin(dLat / 2) * sin(dLat / 2) +
          cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
          sin(dLng / 2) * sin(dLng / 2)
      return 2 * atan2(sqrt(a), sqrt(1 - a)) * 6_371_000.0
    }
  }
}
