/*
 * Detects the device manufacturer and sorts it into a fixed set of buckets whose vendor software
 * is known to stop background apps. It also opens settings screens where the user can exempt the
 * app from that. Classification happens once, from the lowercased Build.MANUFACTURER string.
 * getOem then maps it to a bucket with substring checks, and the other helpers branch on that
 * bucket. The battery-optimization helpers use only standard Android APIs. The autostart helper
 * tries manufacturer-specific explicit activity names, one after another, until one launches.
 */
package app.tordafen.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/**
 * Utilidades para compatibilidade com fabricantes agressivos (Xiaomi, Samsung, etc).
 *
 * Detecta o fabricante e oferece helpers pra navegar no UI específico de cada
 * OEM pra permitir serviço persistente em background.
 */
object DeviceCompat {

    private const val TAG = "DeviceCompat"

    /** Fabricantes conhecidos pelo comportamento agressivo de matar services. */
    enum class AggressiveOem {
        /**
         * Every bucket except OTHER collects one or more manufacturer strings that getOem matches.
         */
        XIAOMI,
        SAMSUNG,
        HUAWEI,
        OPPO,
        VIVO,
        ONEPLUS,
        /**
         * Catch-all bucket. It has no autostart candidates, so openAutoStartSettings returns false
         * and hasAutoStartSettings is false.
         */
        OTHER,      // Demais fabricantes
    }

    /**
     * This is read once when the object is initialized. Lowercasing and trimming make the contains
     * checks below ignore case and surrounding spaces; for example, " Foo " becomes "foo".
     */
    val manufacturer: String = Build.MANUFACTURER.lowercase().trim()

    fun getOem(): AggressiveOem {
        val m = manufacturer
        // Branches are checked top to bottom and the first match wins. A manufacturer string that
        // contains keys of two branches therefore lands in the earlier one. Because matching is by
        // substring, sub-brand names fold into their parent bucket.
        return when {
            m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") -> AggressiveOem.XIAOMI
            m.contains("samsung") -> AggressiveOem.SAMSUNG
            m.contains("huawei") || m.contains("honor") -> AggressiveOem.HUAWEI
            m.contains("oppo") || m.contains("realme") -> AggressiveOem.OPPO
            m.contains("vivo") -> AggressiveOem.VIVO
            m.contains("oneplus") -> AggressiveOem.ONEPLUS
            else -> AggressiveOem.OTHER
        }
    }

    /**
     * True for every bucket except OTHER.
     */
    fun isAggressiveOem(): Boolean = getOem() != AggressiveOem.OTHER

    /** Verifica se o app está excluído da economia de bateria (via API Android pura). */
    fun isBatteryOptimizationExcluded(ctx: Context): Boolean {
        // Any exception is reported as false, so an unknown state is treated the same as not
        // excluded.
        return try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(ctx.packageName)
        } catch (_: Exception) { false }
    }

    /** Pede ao usuário pra excluir o app da otimização de bateria. */
    fun requestBatteryExclusion(ctx: Context): Boolean {
        // Returns true once some settings activity has started, not once the exemption is granted.
        // Callers need to check again with isBatteryOptimizationExcluded after the user comes
        // back.
        return try {
            val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                // The package: URI targets the per-app request dialog rather than the general
                // list.
                data = Uri.parse("package:${ctx.packageName}")
                // NEW_TASK is required because ctx may be an application or service context.
                // startActivity from such a context throws without this flag.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(i)
            true
        } catch (e: Exception) {
            Log.w(TAG, "requestBatteryExclusion falhou: ${e.message}")
            // Falls back to the general battery-optimization list when the direct request cannot
            // be launched, for example when no activity handles it.
            try {
                val fb = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                ctx.startActivity(fb)
                true
            } catch (_: Exception) { false }
        }
    }

    /**
     * Abre a tela de "Autostart" específica do fabricante, tentando cada
     * intent conhecida até uma funcionar.
     */
    fun openAutoStartSettings(ctx: Context): Boolean {
        // A fresh list is built on each call, so adding the flag below changes only these intent
        // instances.
        val candidates = autoStartIntents()
        for (i in candidates) {
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // An explicit component whose package is not installed throws
                // ActivityNotFoundException, and an unexported activity throws SecurityException.
                // Both are caught, and the loop moves to the next candidate.
                ctx.startActivity(i)
                Log.i(TAG, "Abriu autostart: ${i.component}")
                return true
            } catch (_: Exception) { /* tenta o próximo */ }
        }
        Log.w(TAG, "Nenhuma intent de autostart funcionou para $manufacturer")
        return false
    }

    /** Retorna as intents conhecidas de tela de autostart por fabricante. */
    private fun autoStartIntents(): List<Intent> {
        // Candidates are added in order of preference. openAutoStartSettings launches the first
        // one that resolves, so reordering them changes which screen the user sees.
        val list = mutableListOf<Intent>()
        when (getOem()) {
            AggressiveOem.XIAOMI -> {
                list.add(Intent().apply {
                    component = ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity")
                })
                // Fallback for when the first activity is missing on this firmware.
                list.add(Intent().apply {
                    component = ComponentName("com.miui.securitycenter",
                        "com.miui.powercenter.PowerSettings")
                })
                list.add(Intent().apply {
                    component = ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity")
                })
            }
            AggressiveOem.HUAWEI -> {
                list.add(Intent().apply {
                    component = ComponentName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                })
                list.add(Intent().apply {
                    component = ComponentName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity")
                })
            }
            AggressiveOem.OPPO -> {
                list.add(Intent().apply {
                    component = ComponentName("com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity")
                })
                // Same activity path pattern as the previous candidate, under a different package
                // name, so whichever package is installed can resolve.
                list.add(Intent().apply {
                    component = ComponentName("com.oppo.safe",
                        "com.oppo.safe.permission.startup.StartupAppListActivity")
                })
            }
            AggressiveOem.VIVO -> {
                list.add(Intent().apply {
                    component = ComponentName("com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
                })
                list.add(Intent().apply {
                    component = ComponentName("com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
                })
            }
            AggressiveOem.SAMSUNG -> {
                list.add(Intent().apply {
                    component = ComponentName("com.samsung.android.sm.battery",
                        "com.samsung.android.sm.battery.ui.BatteryActivity")
                })
                // Same activity class as the candidate above but in a different package. Only the
                // one that is installed will launch.
                list.add(Intent().apply {
                    component = ComponentName("com.samsung.android.lool",
                        "com.samsung.android.sm.battery.ui.BatteryActivity")
                })
                list.add(Intent().apply {
                    component = ComponentName("com.samsung.android.sm",
                        "com.samsung.android.sm.ui.battery.BatteryActivity")
                })
            }
            AggressiveOem.ONEPLUS -> {
                list.add(Intent().apply {
                    component = ComponentName("com.oplus.safecenter",
                        "com.oplus.safecenter.permission.startup.StartupAppListActivity")
                })
                list.add(Intent().apply {
                    component = ComponentName("com.oneplus.security",
                        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")
                })
            }
            AggressiveOem.OTHER -> { /* none */ }
        }
        // hasAutoStartSettings only checks whether this list is non-empty. It is true for every
        // bucket except OTHER and does not check whether any candidate is installed.
        return list
    }

    /** Explicação amigável sobre porque este fabricante mata apps. */
    fun getPermissionExplanation(): String = when (getOem()) {
        // The when covers every enum value with no else branch, so adding a bucket will not
        // compile until it has a message.
        AggressiveOem.XIAOMI -> "Xiaomi/MIUI mata apps em segundo plano. Ative o 'Autostart' e desative a 'Economia de bateria' pro Pacto funcionar 24h."
        AggressiveOem.HUAWEI -> "Huawei/EMUI mata apps em segundo plano. Permita o 'Início automático' e ignore a otimização de bateria pro Pacto."
        AggressiveOem.OPPO -> "Oppo/ColorOS mata apps em segundo plano. Permita o 'Início automático' pro Pacto."
        AggressiveOem.VIVO -> "Vivo mata apps em segundo plano. Permita o 'Início automático' pro Pacto."
        AggressiveOem.SAMSUNG -> "Samsung pode fechar apps em segundo plano. Desative a 'Economia de bateria' pro Pacto."
        AggressiveOem.ONEPLUS -> "OnePlus pode fechar apps em segundo plano. Permita o 'Início automático' pro Pacto."
        AggressiveOem.OTHER -> "Alguns celulares matam apps em segundo plano. Desative a 'Economia de bateria' pro Pacto."
    }

    /** Verifica se há uma tela de autostart conhecida no device. */
    val hasAutoStartSettings: Boolean
        get() = autoStartIntents().isNotEmpty()
}
