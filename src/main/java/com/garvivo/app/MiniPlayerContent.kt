/*
 * Holds the view model so the floating mini player can serve as the content of an
 * AnimatedVisibility block.
 */
package com.garvivo.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import com.garvivo.app.ui.screens.FloatingVideoMiniPlayer
import com.garvivo.app.ui.viewmodel.VideoViewModel

private class MiniPlayerContent(
    private val videoViewModel: VideoViewModel,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        FloatingVideoMiniPlayer(videoViewModel)
    }
}
