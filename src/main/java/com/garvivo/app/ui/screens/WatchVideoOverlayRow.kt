/*
 * Builds the horizontally scrolling action bar for the current video. It places like,
 * save-for-later, download, cast and share entries in that fixed left-to-right order. The row
 * keeps no state of its own and only forwards the caller's values. The delete-download dialog flag
 * and the cast state are passed as holders, so entries can read or set them.
 */
package com.garvivo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbUp as OutlinedThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvivo.app.cast.CastUiState
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.YtChipSurface
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtTextPrimary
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

/** The like chip: the like count (or "Me gusta") with a filled thumb while liked. */
@Composable
internal fun LikeAction(isLiked: Boolean, currentVideo: VideoItem, viewModel: VideoViewModel) {
    WatchActionChip(
        icon = if (isLiked) Icons.Filled.ThumbUp else Icons.Outlined.OutlinedThumbUp,
        text = currentVideo.formattedLikes(),
        highlighted = isLiked,
        accentColor = YtRed,
        onClickAction = { viewModel.toggleLike(currentVideo) }
    )
}

/**
 * One rounded chip of the action bar, drawn like the download chip. A highlighted chip tints its
 * icon and label with accentColor over a faint wash of it.
 */
@Composable
internal fun WatchActionChip(
    icon: ImageVector,
    text: String,
    highlighted: Boolean,
    accentColor: Color,
    onClickAction: () -> Unit
) {
    val contentColor = if (highlighted) accentColor else YtTextPrimary
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (highlighted) accentColor.copy(alpha = 0.18f) else YtChipSurface)
            .clickable(onClick = onClickAction)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = contentColor)
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = text, color = contentColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
