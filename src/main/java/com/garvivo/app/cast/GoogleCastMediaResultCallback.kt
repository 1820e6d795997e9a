/*
 * Reacts to the result of a Google Cast media load. On success it marks the shared cast state as
 * connected to this device and video and clears the error, then the optional success hook runs. On
 * failure only the error hook runs, and the state is left alone.
 */
package com.garvivo.app.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import com.garvivo.app.data.model.VideoItem
import kotlinx.coroutines.flow.update

internal class GoogleCastMediaResultCallback(
    private val manager: SmartTvCastManager,
    private val onSuccess: (() -> Unit)?,
    private val onError: () -> Unit,
    private val device: SmartTvDevice,
    private val video: VideoItem,
) : ResultCallback<RemoteMediaClient.MediaChannelResult> {
    override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
        if (result.status.isSuccess) {
            // update retries the copy against the flow's latest value, so concurrent changes to
            // other fields are kept.
            manager._state.update {
                it.copy(
                    connectedTv = device,
                    activeCastVideo = video,
                    statusMessage = "Transmitiendo a ${device.name}",
                    isRemotePlaying = true,
                )
            }
            onSuccess?.invoke()
        } else {
            onError()
        }
    }
}
