/*
 * Returned from a DisposableEffect, it removes the observer from the owner's lifecycle when the
 * effect leaves composition or restarts.
 */
package com.pelriza.manager

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverRemoval(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
