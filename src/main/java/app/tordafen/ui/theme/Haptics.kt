/*
 * Gives short haptic cues in two ways: view haptic constants for light ticks and confirmations,
 * and the system vibrator for stronger buzzes. The vibrator methods fetch the device through
 * getVibrator and quietly return when it yields null. Nothing is stored between calls.
 */
package app.tordafen.ui.theme

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.View

object Haptics {

    fun tick(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    fun confirm(view: View) {
        // CONFIRM is only available from API 30, so older versions use LONG_PRESS instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        } else {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    fun heavyImpact(context: Context) {
        val vibrator = getVibrator(context) ?: return
        vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    fun tickPattern(context: Context, count: Int = 3) {
        val vibrator = getVibrator(context) ?: return
        // Segments alternate 50 ms at amplitude 200 with 30 ms silent. For example, count 3 gives
        // timings 50,30,50,30,50,30. A repeat index of -1 plays the pattern once.
        val pattern = LongArray(count * 2) { i ->
            if (i % 2 == 0) 50L else 30L
        }
        val amplitudes = IntArray(count * 2) { i ->
            if (i % 2 == 0) 200 else 0
        }
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, -1))
    }

    private fun getVibrator(context: Context): Vibrator? {
        // VibratorManager is used from API 31. Earlier versions use the deprecated vibrator
        // service.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }
}
