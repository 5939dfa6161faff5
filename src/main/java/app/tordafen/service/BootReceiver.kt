package app.tordafen.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log

/**
 * Recebe BOOT_COMPLETED e reinicia a VPN automaticamente
 * se a permissão de VPN já foi concedida anteriormente.
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        Log.i(TAG, "Boot completed — checking VPN auto-start")

        // Agenda também o heartbeat
        HeartbeatWorker.now(context)

        // The heartbeat above is scheduled first, so it happens even if VPN startup throws.
        try {
            // A null result means VPN consent was already given. Otherwise consent needs a user
            // activity, which a boot receiver cannot show.
            val prepareIntent = VpnService.prepare(context)
            if (prepareIntent == null) {
                // Já tem permissão — inicia o serviço
                Log.i(TAG, "VPN permission exists, starting BlockerVpnService")
                try {
                    // If this throws, startService is tried once. A failure there is dropped
                    // silently.
                    context.startForegroundService(Intent(context, BlockerVpnService::class.java))
                } catch (se: Exception) {
                    Log.e(TAG, "startForegroundService falhou no boot: ${se.message}")
                    // Fallback: tentar com startService
                    try { context.startService(Intent(context, BlockerVpnService::class.java)) }
                    catch (_: Exception) {}
                }
            } else {
                // Não tem permissão
                Log.i(TAG, "VPN permission not granted, skipping auto-start")
            }
        } catch (e: Exception) {
            Log.e(TAG, "VpnService.prepare() falhou: ${e.message}")
        }
    }
}
