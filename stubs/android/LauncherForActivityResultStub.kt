// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult (activity-compose, Android-only): launch()
// runs the contract's stand-in device and delivers its result later on the main thread, as an activity result.
package androidx.activity.compose

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val context: Context,
    private val contract: ActivityResultContract<I, O>,
    private val onResult: (O) -> Unit,
) {
    fun launch(input: I) {
        Handler(Looper.getMainLooper()).post { onResult(contract.perform(context, input)) }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val context = LocalContext.current
    val current = rememberUpdatedState(onResult)
    // This keeps the first contract, unlike the real launcher, which follows a changed contract.
    return remember { ManagedActivityResultLauncher(context, contract) { current.value(it) } }
}
