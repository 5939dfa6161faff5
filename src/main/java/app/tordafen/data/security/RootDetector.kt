package app.tordafen.data.security

import android.os.Build
import java.io.File

/**
 * RootDetector
 *
 * Checks multiple signals that indicate the device may be rooted.
 *
 * Usage:
 *   RootDetector.detect() returns a Signal describing what was found,
 *   or null if no root indicators were detected.
 */
object RootDetector {

    enum class Signal {
        SU_BINARY,        // an su binary exists in one of the known locations
        MAGISK_PACKAGE,   // Magisk files or directories present
        TEST_KEYS,        // Build.TAGS contains "test-keys"
        RW_SYSTEM,        // /system mounted read-write (uncommon on non-rooted)
        OTHER,
    }

    /**
     * Checks run in this fixed order and stop at the first hit, so only one signal is reported
     * even when several apply. OTHER is never returned here.
     */
    fun detect(): Signal? {
        if (hasSuBinary()) return Signal.SU_BINARY
        if (hasMagisk())   return Signal.MAGISK_PACKAGE
        if (hasTestKeys()) return Signal.TEST_KEYS
        if (isSystemRW())  return Signal.RW_SYSTEM
        return null
    }

    private val suPaths = listOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/data/local/su",
        "/su/bin/su",
    )

    /**
     * A path whose check throws counts as absent, so an access error never fails detection.
     */
    private fun hasSuBinary(): Boolean =
        suPaths.any { runCatching { File(it).exists() }.getOrDefault(false) }

    private val magiskPaths = listOf(
        "/sbin/.magisk",
        "/cache/.disable_magisk",
        "/dev/.magisk.unblock",
        "/data/adb/magisk",
        "/data/adb/modules",
    )

    private fun hasMagisk(): Boolean =
        magiskPaths.any { runCatching { File(it).exists() }.getOrDefault(false) }

    private fun hasTestKeys(): Boolean =
        Build.TAGS?.contains("test-keys") == true

    /**
     * Any read or parse failure yields false. The regex needs whitespace on both sides of /system,
     * so "/system_ext" does not match. Because '.' stops at newlines, "rw" must sit on the same
     * mount line.
     */
    private fun isSystemRW(): Boolean = runCatching {
        val mounts = File("/proc/mounts").readText()
        // Detect "rw" on /system mount entry — indicates writable system partition
        Regex("""\s/system\s.*\brw\b""").containsMatchIn(mounts)
    }.getOrDefault(false)
}
