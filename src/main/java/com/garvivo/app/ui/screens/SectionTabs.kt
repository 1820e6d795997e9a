/*
 * Draws the library's section picker: a horizontally scrolling row of three chips, each an icon
 * plus a label carrying the current size of its list. The selected index comes from the caller.
 * Each chip compares that index with its own id to pick its colors, and passes its id to onSelect
 * on click, so the caller can switch the section it shows. A change in any list's size recomposes
 * the labels.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.WatchLater
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.YtChipSelectedBg
import com.garvivo.app.ui.theme.YtChipSelectedText
import com.garvivo.app.ui.theme.YtChipSurface
import com.garvivo.app.ui.theme.YtTextPrimary

// ── Library tabs ──────────────────────────────────────────────────────────────

@Composable
internal fun SectionTabs(
    downloads: List<VideoItem>,
    watchLater: List<VideoItem>,
    liked: List<VideoItem>,
    selected: Int,
    onSelect: (Int) -> Unit
) {
        // Ids 0, 1 and 2 are the only values this row passes to onSelect; with 3 downloads
        // the first label reads "Descargas (3)".
        val tabs = listOf(
            Triple(0, "Descargas (${downloads.size})", Icons.Default.DownloadDone),
            Triple(1, "Ver más tarde (${watchLater.size})", Icons.Default.WatchLater),
            Triple(2, "Me gusta (${liked.size})", Icons.Default.ThumbUp)
        )
        // Content padding insets the first and last chips by 14dp yet lets them scroll to the
        // edge; spacedBy puts 8dp only between chips.
        LazyRow(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            contentPadding = PaddingValues(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // No key is given, so items are tracked by position, which holds because the list is
            // always the same three entries.
            items(tabs) { (id, label, icon) ->
                val isSelected = selected == id
                // Clip comes before background and clickable so the fill and ripple follow the
                // rounded corners; padding after clickable makes the whole padded chip the touch
                // target.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (isSelected) YtChipSelectedBg else YtChipSurface)
                        .clickable(onClick = SelectSectionAction(onSelect, id))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // A null description leaves the icon out of accessibility output, so the label
                    // text is what gets read.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (isSelected) YtChipSelectedText else YtTextPrimary
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = label,
                        color = if (isSelected) YtChipSelectedText else YtTextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
}
