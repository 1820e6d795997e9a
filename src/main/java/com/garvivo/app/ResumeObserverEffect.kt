/*
 * DisposableEffect body that tells the view model each time the lifecycle owner resumes. A call
 * builds an observer and registers it, then returns an ObserverDisposer bound to the same owner
 * and observer, so the registration is undone on disposal.
 */
package com.garvivo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class ResumeObserverEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val videoViewModel: VideoViewModel,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // All events but ON_RESUME are ignored.
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    videoViewModel.onAppResumed()
                }
            }
        // If the owner is already resumed, addObserver replays events up to the current state, so
        // onAppResumed also fires at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        return ObserverDisposer(lifecycleOwner, observer)
    }
}
