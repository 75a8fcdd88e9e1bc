/*
 * Returned from a DisposableEffect so that leaving the composition detaches the lifecycle observer
 * from its owner, ending further event callbacks.
 */
package com.belnelor.moneymanager.ui.screens.onboarding

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
