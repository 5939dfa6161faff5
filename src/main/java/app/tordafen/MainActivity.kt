/*
 * Hosts the Compose UI and runs the permission steps the screens trigger before protection can
 * start. A VPN request first makes sure notifications are allowed on Android 13+, then asks for
 * system VPN consent, then starts BlockerVpnService and may ask for a battery-optimization
 * exclusion. The two flags carry state between resume, the VPN request and the notification
 * callback, so a VPN request that was paused for the notification prompt continues once that
 * prompt is answered. Location, device admin and accessibility settings are separate requests that
 * screens call directly.
 */
package app.tordafen

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.tordafen.service.BlockerVpnService
import app.tordafen.service.DeviceCompat
import app.tordafen.service.TordaFenDeviceAdminReceiver
import app.tordafen.session.PermissionFlow
import app.tordafen.ui.theme.PactoTheme
import app.tordafen.update.AppUpdateChecker

class MainActivity : FragmentActivity() {
    /**
     * Limits the automatic prompt in onResume to once per activity instance, so returning to the
     * app after a denial does not prompt again until the activity is recreated.
     */
    private var askedNotifPermission = false
    /**
     * Set only when requestVpnPermission had to stop for the notification prompt; the callback
     * reads it to decide whether to continue to VPN consent.
     */
    private var vpnRequestedPendingNotif = false

    /**
     * Android 13+ exige POST_NOTIFICATIONS antes do app exibir qualquer
     * notificação. Pedimos antes de chamar a VPN.
     */
    private val notifPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val action = PermissionFlow.afterNotificationResult(granted, vpnRequestedPendingNotif)
        // Cleared before acting so that a later notification result, such as the one from
        // onResume, does not start the VPN flow by itself.
        vpnRequestedPendingNotif = false
        when (action) {
            PermissionFlow.Action.REQUEST_VPN -> {
                requestVpnPermissionInternal()
            }
            PermissionFlow.Action.EXPLAIN_NOTIFICATIONS -> {
                Toast.makeText(
                    this,
                    "Permita notificações pra ativar o bloqueio VPN.",
                    Toast.LENGTH_LONG
                ).show()
            }
            PermissionFlow.Action.NOTHING -> {}
        }
    }

    private fun hasNotificationPermission(): Boolean {
        // Before API 33 there is no runtime notification permission, so it counts as granted.
        if (Build.VERSION.SDK_INT < 33) return true
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }
    /** The danger zones screen asks for location through here; [onLocationResult] gets the answer. */
    private var onLocationResult: (Boolean) -> Unit = {}
    /**
     * Reports true if any requested permission was granted, so granting only approximate location
     * still counts; an empty result map gives false.
     */
    private val locationPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted -> onLocationResult(granted.values.any { it }) }

    /** Android 12+ ignores a request for the fine location alone, so the coarse one goes with it. */
    internal fun requestLocationPermission(onResult: (Boolean) -> Unit) {
        // Only one callback is kept, so a second request before the answer arrives replaces the
        // first caller.
        onLocationResult = onResult
        locationPermLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    /**
     * Receives the answer from the system VPN consent dialog that requestVpnPermissionInternal
     * launches.
     */
    private val vpnLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == RESULT_OK) {
            try {
                // If the foreground start throws, the user is told, and a plain startService is
                // tried, with its own failure ignored.
                startForegroundService(Intent(this, BlockerVpnService::class.java))
                Toast.makeText(this, "VPN ativada!", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                android.util.Log.e("Pacto", "startForegroundService falhou no callback: ${e.message}", e)
                Toast.makeText(this, "Erro ao ativar VPN. Tente novamente.", Toast.LENGTH_LONG).show()
                // Fallback: tenta startService (não foreground).
                try { startService(Intent(this, BlockerVpnService::class.java)) } catch (_: Exception) {}
            }
        } else {
            Toast.makeText(
                this,
                "Permissão de VPN negada. Toque em Ativar pra tentar de novo.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PactoTheme { MainActivityContent(this@MainActivity).Content() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Asks only on API 33+ when not yet granted, independent of any VPN request, so
        // vpnRequestedPendingNotif stays false here.
        if (!askedNotifPermission && Build.VERSION.SDK_INT >= 33 && !hasNotificationPermission()) {
            askedNotifPermission = true
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Runs on every resume; whether it actually checks is left to AppUpdateChecker.
        AppUpdateChecker.maybeCheck(this)
    }

    internal fun requestVpnPermission() {
        // Without notifications the VPN step waits: the flag marks the request as pending, and the
        // launcher callback resumes it.
        if (!hasNotificationPermission()) {
            vpnRequestedPendingNotif = true
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        requestVpnPermissionInternal()
    }

    /**
     * Pede pra "Ignorar otimização de bateria" em OEMs agressivos, se o app
     * ainda não estiver excluído.
     */
    private fun requestBatteryExclusionIfNeeded() {
        try {
            // Checks run cheapest first: skip unless the device is one DeviceCompat flags, then
            // skip if already excluded.
            if (!DeviceCompat.isAggressiveOem()) return
            if (DeviceCompat.isBatteryOptimizationExcluded(this)) return
            DeviceCompat.requestBatteryExclusion(this)
        } catch (e: Exception) {
            android.util.Log.w("Pacto", "requestBatteryExclusion falhou: ${e.message}")
        }
    }

    internal fun openAccessibilitySettings() {
        try {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        } catch (e: Exception) {
            android.util.Log.w("Pacto", "Não conseguiu abrir accessibility settings: ${e.message}")
            // Fallback: Settings genérico
            try {
                // Falls back to the general settings screen; if that also fails, nothing happens.
                startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (_: Exception) {}
        }
    }

    internal fun requestDeviceAdmin() {
        try {
            // The admin component must match the receiver declared for this app, or the system
            // cannot show the activation screen.
            val comp = ComponentName(this, TordaFenDeviceAdminReceiver::class.java)
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, comp)
                putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "O Pacto precisa disso pra impedir que você desative o bloqueio num momento de fissura."
                )
            }
            startActivity(intent)
        } catch (e: Exception) {
            android.util.Log.w("Pacto", "Não conseguiu abrir device admin: ${e.message}")
        }
    }

    private fun requestVpnPermissionInternal() {
        try {
            // VpnService.prepare returns null when consent is already given, otherwise an Intent
            // for the consent dialog.
            val intent = VpnService.prepare(this)
            if (intent != null) {
                vpnLauncher.launch(intent)
            } else {
                // Já tem permissão → start direto. Mesmo try-catch do callback.
                try {
                    startForegroundService(Intent(this, BlockerVpnService::class.java))
                    Toast.makeText(this, "VPN ativada!", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    android.util.Log.e("Pacto", "startForegroundService falhou: ${e.message}", e)
                    Toast.makeText(
                        this,
                        "Erro ao ativar VPN. Tente novamente.",
                        Toast.LENGTH_LONG
                    ).show()
                    // Fallback: não-foreground service
                    try { startService(Intent(this, BlockerVpnService::class.java)) } catch (_: Exception) {}
                }
            }
            // Reached on both branches, right after the dialog is launched or the service start is
            // attempted, even if that start failed in the inner catch.
            requestBatteryExclusionIfNeeded()
        } catch (e: Exception) {
            // Catches failures from prepare or the launch itself; the message is shown to the
            // user.
            android.util.Log.e("Pacto", "requestVpnPermission crash: ${e.message}", e)
            Toast.makeText(this, "Erro ao preparar VPN: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
