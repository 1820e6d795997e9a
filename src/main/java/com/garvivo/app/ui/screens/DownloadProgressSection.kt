/*
 * Renders one list-item block that shows every download in progress, from the progress map and
 * history the caller collects. For each entry of the progress map (a video id mapped to a
 * progress fraction), it looks for a history video with the same id to use as the row's title.
 * Each row draws a title with a percentage, a small spinner and a linear bar. A change to either
 * input recomposes the block.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.YtChipSurface
import com.garvivo.app.ui.theme.YtDivider
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtTextPrimary

/**
 * Keeps no state of its own: the progress map and the history come from the caller.
 */
@Composable
internal fun DownloadProgressSection(
    downloadProgress: Map<String, Float>,
    history: List<VideoItem>
) {
                // One progress row per active download, titled from history when known.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Rows follow the map's own iteration order. If the map is empty, the Column
                    // stays empty and only the divider below is shown.
                    downloadProgress.forEach { (videoId, pct) ->
                        val rawTitle = history
                            .firstOrNull { it.id == videoId }?.title
                            ?: "Descargando video..."
                        // pct is treated as a 0 to 1 fraction and toInt truncates, so 0.457 shows
                        // as 45% and 1.0 shows as 100%.
                        val displayTitle = "$rawTitle (${(pct * 100).toInt()}%)"
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) gives the title whatever width the fixed 16dp spinner
                            // leaves, so a long title is cut with an ellipsis on a single line.
                            Text(
                                text = displayTitle,
                                modifier = Modifier.weight(1f),
                                color = YtTextPrimary,
                                fontSize = 13.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            // This spinner is indeterminate and appears on every row, whatever pct
                            // is.
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = YtRed,
                                strokeWidth = 2.dp
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        // The bar is fed the same fraction as the percentage text, so the two
                        // always agree.
                        LinearProgressIndicator(
                            progress = { pct },
                            modifier = Modifier.fillMaxWidth(),
                            color = YtRed,
                            trackColor = YtChipSurface
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }

                // The divider is drawn once after all rows, even when no downloads are active.
                HorizontalDivider(color = YtDivider)
}
