/*
 * Wraps a lifecycle observer so that a Compose DisposableEffect removes it from the owner's
 * lifecycle when the effect is disposed.
 */
package com.galtatec.bridgepay.agent

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() { lifecycleOwner.lifecycle.removeObserver(obs) }
}
