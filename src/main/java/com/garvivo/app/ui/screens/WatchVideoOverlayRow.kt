/*
 * Builds the horizontally scrolling action bar for the current video. It places like,
 * save-for-later, download, cast and share entries in that fixed left-to-right order. The row
 * keeps no state of its own and only forwards the caller's values. The delete-download dialog flag
 * and the cast state are passed as holders, so entries can read or set them.
 */
package com.garvivo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvivo.app.cast.CastUiState
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.viewmodel.VideoViewModel

/**
 * Declared on LazyItemScope, so it can only be called from inside an item of an enclosing lazy
 * list.
 */
@Composable
internal fun LazyItemScope.WatchVideoOverlayRow(
    isLiked: Boolean,
    currentVideo: VideoItem,
    viewModel: VideoViewModel,
    isSavedLater: Boolean,
    context: Context,
    isDownloaded: Boolean,
    isDownloading: Boolean,
    showDeleteDownloadDialog: MutableState<Boolean>,
    dlProgress: Float?,
    castState: State<CastUiState>
) {
    LazyRow(
        modifier              = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        contentPadding        = PaddingValues(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { LikeAction(isLiked, currentVideo, viewModel) }
        item { SaveLaterAction(isSavedLater, viewModel, currentVideo, context) }
        item {
            // Named arguments keep the two Boolean download flags from being swapped, and a null
            // progress is passed through unchanged.
            DownloadAction(
                isDownloaded          = isDownloaded,
                isDownloading         = isDownloading,
                viewModel             = viewModel,
                currentVideo          = currentVideo,
                context               = context,
                showDeleteDownloadDialog = showDeleteDownloadDialog,
                progress              = dlProgress
            )
        }
        item { CastAction(castState, viewModel) }
        item { ShareAction(context, currentVideo) }
    }
}
