/*
 * Full-width feed card: a 16:9 thumbnail with the duration (or a downloaded mark), then the
 * channel avatar, the title with its metadata line and a "more" button. Tapping the card plays,
 * the avatar opens the channel and the button opens the action sheet.
 */
package com.garvivo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.TitoGreen
import com.garvivo.app.ui.theme.YtSurface
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary

/**
 * The card has three tap targets: the card body, the avatar and the more button.
 */
@Composable
fun VideoFeedCard(
    video: VideoItem,
    isDownloaded: Boolean,
    onClick: () -> Unit,
    onAuthorClick: () -> Unit,
    onMoreClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable precedes the bottom padding, so the 14 dp gap under the card also plays the video.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(bottom = 14.dp)
    ) {
        // Height follows the width at 16:9; a 360 dp wide card gets a 202.5 dp tall thumbnail. The
        // surface colour shows until the image draws.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(YtSurface)
        ) {
            AsyncImage(
                model = video.thumbnailUrl,
                contentDescription = video.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Badges are declared after the image so they draw on top, at the bottom-right corner.
            VideoThumbnailBadges(video, isDownloaded, Modifier.align(Alignment.BottomEnd))
        }
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The clickable is passed in as the avatar's modifier. Being nested inside the card's
            // clickable, it takes the tap first, so an avatar tap opens the channel without also
            // playing.
            ChannelAvatar(
                channelName = video.author,
                avatarUrl = video.authorAvatarUrl,
                size = 36.dp,
                modifier = Modifier.clickable(onClick = onAuthorClick)
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) lets the text take the width left between the avatar and the more button,
            // so it ellipsizes there instead of pushing the button off.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = video.title,
                    color = YtTextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(3.dp))
                // The metadata line is held to one line with an ellipsis.
                Text(
                    text = video.metadataLine(),
                    color = YtTextSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // IconButton consumes its own tap, so opening the sheet does not trigger the card's
            // onClick.
            IconButton(onClick = onMoreClick) {
                Icon(Icons.Default.MoreVert, contentDescription = "Más opciones", tint = YtTextPrimary)
            }
        }
    }
}

/** Duration pill and, for a downloaded video, a green check, at a thumbnail's bottom corner. */
@Composable
internal fun VideoThumbnailBadges(video: VideoItem, isDownloaded: Boolean, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then 6 dp of padding, so the badges sit inset from
    // whichever corner the caller aligned them to.
    Row(modifier = modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The downloaded mark is emitted before the duration, so it sits to the left of the pill.
        if (isDownloaded) {
            // Modifier order sets the size: a 2 dp padding around a 16 dp glyph gives a 20 dp dark
            // rounded square.
            Icon(
                Icons.Default.DownloadDone,
                contentDescription = "Descargado",
                tint = TitoGreen,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.Black.copy(alpha = 0.75f))
                    .padding(2.dp)
                    .size(16.dp)
            )
            // The gap exists only when the check is drawn, so a lone duration pill has no stray
            // space before it.
            Spacer(modifier = Modifier.width(4.dp))
        }
        val duration = video.formattedDuration()
        // A blank duration drops the pill. With no download mark either, the Row draws nothing.
        if (duration.isNotBlank()) {
            Text(
                text = duration,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.Black.copy(alpha = 0.75f))
                    .padding(horizontal = 5.dp, vertical = 1.dp)
            )
        }
    }
}
