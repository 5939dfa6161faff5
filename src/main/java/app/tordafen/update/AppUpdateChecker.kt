package app.tordafen.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.util.Log

import app.tordafen.BuildConfig
import app.tordafen.data.api.AppVersionDto
import app.tordafen.data.api.RetrofitClient

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks the remote app version and shows a dialog if a newer APK is available.
 *
 * Throttled to once per [CHECK_INTERVAL_MS] via a static AtomicLong.
 *
 * The check is fire-and-forget: failures are logged but never block the UI.
 * Mandatory updates can't be dismissed, and accepting one closes the activity.
 */
object AppUpdateChecker {
    private const val TAG = "AppUpdateChecker"
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms between checks.
     */
    private const val CHECK_INTERVAL_MS = 4L * 60L * 60L * 1000L // 4 hours

    private val lastCheck = AtomicLong(0L)

    fun maybeCheck(activity: Activity) {
        val now = System.currentTimeMillis()
        val prev = lastCheck.get()
        // The first call always passes because lastCheck starts at 0.
        if (now - prev < CHECK_INTERVAL_MS) return
        // Only the caller whose compareAndSet wins starts a check, so concurrent calls give one
        // request. The timestamp is claimed before the request, so a failed check still waits the
        // full interval.
        if (!lastCheck.compareAndSet(prev, now)) return

        CoroutineScope(Dispatchers.IO).launch {
            val remote: AppVersionDto = try {
                RetrofitClient.api(activity.applicationContext).appVersion()
            } catch (t: Throwable) {
                Log.w(TAG, "version check failed: ${t.message}")
                return@launch
            }

            // Version code of this build
            val current = BuildConfig.VERSION_CODE
            // An equal versionCode counts as up to date.
            if (remote.versionCode <= current) {
                Log.d(TAG, "app up-to-date (current=$current, remote=${remote.versionCode})")
                return@launch
            }

            Log.i(TAG, "update available: $current -> ${remote.versionCode}")
            withContext(Dispatchers.Main) {
                // The activity may have closed while the request ran, and the dialog needs a live
                // window.
                if (activity.isFinishing || activity.isDestroyed) return@withContext
                showDialog(activity, remote, current)
            }
        }
    }

    private fun showDialog(activity: Activity, remote: AppVersionDto, currentVersionCode: Int) {
        // We treat an update as effectively mandatory when:
        //   1. The server flags it as `mandatory`, OR
        //   2. Our current versionCode is below the minimum supported.
        val isMandatory = remote.mandatory || currentVersionCode < remote.minSupportedVersionCode

        val sizeLine = "Versão ${remote.latest} disponível (~${remote.sizeMB} MB).\n\n"
        val mandatoryLine = if (isMandatory) "\n\nEsta atualização é obrigatória." else ""
        val body = "$sizeLine${remote.changelog}$mandatoryLine"

        val builder = AlertDialog.Builder(activity)
            .setTitle("Atualização disponível")
            .setMessage(body)
            .setCancelable(!isMandatory)
            .setPositiveButton("Atualizar") { _, _ ->
                openDownload(activity, remote.url)
                // On a mandatory update the activity finishes even if the download could not be
                // opened.
                if (isMandatory) {
                    // Close the activity on mandatory updates.
                    activity.finish()
                }
            }

        // A mandatory dialog has no dismiss button and is not cancelable, so Atualizar is its only
        // exit.
        if (!isMandatory) {
            builder.setNegativeButton("Depois", null)
        }

        builder.show()
    }

    private fun openDownload(activity: Activity, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (t: Throwable) {
            Log.e(TAG, "failed to open download url", t)
        }
    }
}
