// Stand-in for androidx.biometric (Android-only AndroidX), the device's biometric prompt and manager: the prompt reports
// success through its executor; the manager answers from the framework's BiometricManager (which Robolectric drives).
package androidx.biometric

import android.content.Context
import androidx.activity.ComponentActivity
import java.util.concurrent.Executor
import android.hardware.biometrics.BiometricManager as Framework

class BiometricPrompt(
    @Suppress("UNUSED_PARAMETER") activity: ComponentActivity,
    private val executor: Executor,
    private val callback: AuthenticationCallback,
) {
    class PromptInfo private constructor(val title: CharSequence, val negativeButtonText: CharSequence) {
        class Builder {
            private var title: CharSequence = ""
            private var negative: CharSequence = ""
            fun setTitle(title: CharSequence) = apply { this.title = title }
            fun setNegativeButtonText(text: CharSequence) = apply { negative = text }
            fun build() = PromptInfo(title, negative)
        }
    }

    class AuthenticationResult internal constructor()

    abstract class AuthenticationCallback {
        open fun onAuthenticationSucceeded(result: AuthenticationResult) {}
    }

    /**
     * Calls onAuthenticationSucceeded on the executor at once, showing nothing and ignoring info.
     * The AndroidX prompt instead shows a dialog and reports success only after the user
     * authenticates.
     */
    fun authenticate(info: PromptInfo) {
        executor.execute { callback.onAuthenticationSucceeded(AuthenticationResult()) }
    }
}

class BiometricManager private constructor(private val context: Context) {
    fun canAuthenticate(authenticators: Int): Int =
        context.getSystemService(Framework::class.java)?.canAuthenticate(authenticators)
            ?: Framework.BIOMETRIC_ERROR_NO_HARDWARE

    object Authenticators {
        const val BIOMETRIC_STRONG = Framework.Authenticators.BIOMETRIC_STRONG
    }

    companion object {
        const val BIOMETRIC_SUCCESS = Framework.BIOMETRIC_SUCCESS
        const val BIOMETRIC_ERROR_NONE_ENROLLED = Framework.BIOMETRIC_ERROR_NONE_ENROLLED
        fun from(context: Context) = BiometricManager(context)
    }
}
