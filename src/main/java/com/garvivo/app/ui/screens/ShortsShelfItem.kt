/*
 * Draws one shorts shelf tile, picked by index from the given list. The tile is a fixed 142 by 236
 * dp rounded card filled by the cropped thumbnail, with a dark gradient overlay and the title and
 * view count pinned bottom-left. A tap anywhere on the tile hands that short to the shelf
 * callback.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.YtSurface
import com.garvivo.app.ui.theme.YtTextSecondary

internal class ShortsShelfItem(
    private val items: List<VideoItem>,
    private val onShortClick: (VideoItem) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val short = items[index]
        // Clip comes before background and clickable, so the fill and the touch ripple stay inside
        // the rounded corners.
        Box(
            modifier = Modifier
                .width(142.dp)
                .height(236.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(YtSurface)
                .clickable { onShortClick(short) }
        ) {
            // Crop scales the thumbnail to cover the whole tile and trims the overflow instead of
            // leaving bars.
            AsyncImage(
                model = short.thumbnailUrl,
                contentDescription = short.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The gradient runs from transparent at 180 px down to 85% black at the bottom edge.
            // It darkens only the lower area so the white text stays readable. startY is in
            // pixels, not dp.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f)),
                            startY = 180f
                        )
                    )
            )
            Column(modifier = Modifier.align(Alignment.BottomStart).padding(10.dp)) {
                Text(
                    text = short.title,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 16.sp
                )
                // A blank views string hides both the count and its 2 dp spacer, which leaves the
                // title alone at the bottom.
                val views = short.formattedViews()
                if (views.isNotBlank()) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = views,
                        color = YtTextSecondary,
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
