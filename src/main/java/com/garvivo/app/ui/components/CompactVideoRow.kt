/*
 * Compact list row: a small thumbnail on the left, the title, author and views on the right and a
 * "more" button. Tapping the row plays.
 */
package com.garvivo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.YtSurface
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary

/**
 * The row's clickable comes before its padding, so the padded margin also plays. The more button's
 * own click is consumed by the IconButton, so it does not also trigger onClick.
 */
@Composable
fun CompactVideoRow(
    video: VideoItem,
    isDownloaded: Boolean,
    onClick: () -> Unit,
    onMoreClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // 160 by 90 dp is a 16:9 frame. clip precedes background so the surface colour shows as a
        // rounded placeholder while the image loads or if it fails.
        Box(
            modifier = Modifier
                .width(160.dp)
                .height(90.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(YtSurface)
        ) {
            // Crop fills the 16:9 frame and trims any part of the image outside it.
            AsyncImage(
                model = video.thumbnailUrl,
                contentDescription = video.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Declared after the image so the badges draw over it, anchored to the bottom-right
            // corner.
            VideoThumbnailBadges(video, isDownloaded, Modifier.align(Alignment.BottomEnd))
        }
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives the text column whatever width the thumbnail and button leave, so
        // titles wrap and ellipsize inside it.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = video.title,
                color = YtTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(3.dp))
            Text(text = video.author, color = YtTextSecondary, fontSize = 12.sp, maxLines = 1)
            // formattedViews may come back blank, and then the views line is left out entirely.
            val views = video.formattedViews()
            if (views.isNotBlank()) {
                Text(text = views, color = YtTextSecondary, fontSize = 12.sp, maxLines = 1)
            }
        }
        IconButton(onClick = onMoreClick) {
            Icon(Icons.Default.MoreVert, contentDescription = "Más opciones", tint = YtTextPrimary)
        }
    }
}
