/*
 * Serves as the cleanup result of a Compose DisposableEffect, unregistering a broadcast receiver
 * and removing a lifecycle observer when disposed.
 */
package com.pelrabex.watchtowerpoc.ui

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LocationServicesMonitorCleanup(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // The receiver may already be unregistered; ignore failures.
        runCatching { context.unregisterReceiver(receiver) }
        // Still runs when unregistering threw, since runCatching above absorbs that failure.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
