/*
 * One snapshot of everything the cast sheet and the watch screen show about casting: the TVs found,
 * the connected one and what it plays, scan and pairing progress, and the web-cast address.
 */
package com.garvivo.app.cast

import com.garvivo.app.data.model.VideoItem

data class CastUiState(
    val discoveredTvs: List<SmartTvDevice> = emptyList(),
    val connectedTv: SmartTvDevice? = null,
    val activeCastVideo: VideoItem? = null,
    val isRemotePlaying: Boolean = false,
    val isScanning: Boolean = false,
    val lastScanError: String? = null,
    val statusMessage: String? = null,
    /** Percent of the stream preparation; 0 while it has started without a known share. */
    val prepareProgress: Float? = null,
    val isPreparingYouTube: Boolean = false,
    val isCastingControlPending: Boolean = false,
    val isWebCastActive: Boolean = false,
    val webCastUrl: String? = null,
    val isPairingCodeLoading: Boolean = false
)
