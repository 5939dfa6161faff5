package app.tordafen.service

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.tordafen.notif.PartnerAlertNotifier

/**
 * Restarts the VPN when it is down while its consent is still held, and prompts the partner alert
 * when the restart fails. Unlike [ProtectionMonitorWorker], it does not alert when the user
 * withdrew consent. Every path returns success.
 */
class ServiceMonitorWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        if (BlockerVpnService.isRunning()) return Result.success()
        // A non-null prepare intent means consent is gone, which only the user can give back.
        if (!runCatching { VpnService.prepare(ctx) == null }.getOrDefault(false)) return Result.success()
        try {
            ctx.startForegroundService(Intent(ctx, BlockerVpnService::class.java))
            Log.i(TAG, "VPN parada — reiniciada")
        } catch (e: Exception) {
            Log.w(TAG, "reinício da VPN falhou: ${e.message}")
            PartnerAlertNotifier.notifyServiceDown(ctx, "VPN/DNS")
        }
        return Result.success()
    }

    companion object { private const val TAG = "PactoServiceMonitor" }
}
