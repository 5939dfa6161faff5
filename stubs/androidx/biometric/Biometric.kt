package androidx.biometric

import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor

// Stand-in for androidx.biometric (an AAR on Google's repository only; the sensor is a device).
// This host has no sensor, so both classes answer as a phone with no biometric enrolled does.

class BiometricManager private constructor() {
    fun canAuthenticate(authenticators: Int): Int = BIOMETRIC_ERROR_NONE_ENROLLED

    interface Authenticators {
        companion object {
            const val BIOMETRIC_STRONG = 0x000F
            const val BIOMETRIC_WEAK = 0x00FF
            const val DEVICE_CREDENTIAL = 0x8000
        }
    }

    companion object {
        const val BIOMETRIC_SUCCESS = 0
        const val BIOMETRIC_ERROR_NONE_ENROLLED = 11

        @JvmStatic
        fun from(context: Context) = BiometricManager()
    }
}

class BiometricPrompt(
    activity: FragmentActivity,
    private val executor: Executor,
    private val callback: AuthenticationCallback,
) {
    abstract class AuthenticationCallback {
        open fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
        open fun onAuthenticationSucceeded(result: AuthenticationResult) {}
        open fun onAuthenticationFailed() {}
    }

    class AuthenticationResult internal constructor()

    class PromptInfo private constructor(val title: CharSequence, val subtitle: CharSequence?, val negativeButtonText: CharSequence) {
        class Builder {
            private var title: CharSequence = ""
            private var subtitle: CharSequence? = null
            private var negative: CharSequence = ""
            fun setTitle(title: CharSequence) = apply { this.title = title }
            fun setSubtitle(subtitle: CharSequence?) = apply { this.subtitle = subtitle }
            fun setNegativeButtonText(text: CharSequence) = apply { negative = text }
            /**
             * Builds even with an empty title or negative button text, where the library's build
             * throws IllegalArgumentException.
             */
            fun build() = PromptInfo(title, subtitle, negative)
        }
    }

    /** With nothing enrolled, the prompt ends at once with ERROR_NO_BIOMETRICS. */
    fun authenticate(info: PromptInfo) {
        executor.execute { callback.onAuthenticationError(ERROR_NO_BIOMETRICS, "Nenhuma biometria cadastrada.") }
    }

    companion object {
        const val ERROR_NO_BIOMETRICS = 11
    }
}
