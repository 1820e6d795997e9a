/*
 * Stand-in for Google Play services' cast framework media client
 * (com.google.android.gms.cast.framework.media.RemoteMediaClient): loads media on a Cast session's
 * receiver and reports its status to registered callbacks.
 */
package com.google.android.gms.cast.framework.media

import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status

class RemoteMediaClient internal constructor() {
    interface MediaChannelResult : Result

    abstract class Callback {
        open fun onStatusUpdated() {}
    }

    private val callbacks = mutableListOf<Callback>()
    var isPlaying: Boolean = false
        private set

    fun registerCallback(callback: Callback) { callbacks += callback }
    fun unregisterCallback(callback: Callback) { callbacks -= callback }

    fun load(request: MediaLoadRequestData): PendingResult<MediaChannelResult> =
        answer { isPlaying = request.autoplay }

    fun togglePlayback(): PendingResult<MediaChannelResult> = answer { isPlaying = !isPlaying }

    fun stop(): PendingResult<MediaChannelResult> = answer { isPlaying = false }

    /**
     * Unlike the Cast framework, which answers once the receiver replies, this stub applies the
     * change, notifies callbacks and completes with status 0 at once.
     */
    private fun answer(change: () -> Unit): PendingResult<MediaChannelResult> {
        change()
        callbacks.toList().forEach { it.onStatusUpdated() }
        return PendingResult<MediaChannelResult>().also {
            it.setResult(object : MediaChannelResult { override val status = Status(0) })
        }
    }
}
