/*
 * Vibrates the device once for a given number of milliseconds, using a one-shot VibrationEffect at
 * default amplitude on Android 8.0 and newer and the older duration-only call below that.
 */
package device.vibration

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Кратковременно вызывает вибрацию устройства, с предустановленными параметрами.
 */
class VibrationHelper(private val context: Context) {

    /**
     * Вибрировать.
     */
    fun vibrate(milliseconds: Long) {
        // If the service lookup returns null, both branches skip the call and nothing vibrates.
        val vibrator : Vibrator? = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val effect: VibrationEffect = VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE)
            vibrator?.vibrate(effect)
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(milliseconds)
        }
    }
}
