/*
 * Draws the history section of the library inside a lazy list item. It shows a header row with an
 * icon and a title, then either a hint text when the observed history is empty or a horizontal row
 * of up to 15 cards. A divider always closes the section. The caller passes the history it
 * collects, so the section recomposes whenever the list changes, and each card's play action goes
 * to viewModel.playVideo.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.YtDivider
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary
import com.garvivo.app.ui.viewmodel.VideoViewModel

// ── Sección: Historial ────────────────────────────────────────────────────────
@Composable
internal fun HistorySection(history: List<VideoItem>, viewModel: VideoViewModel) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A null contentDescription makes accessibility services skip the icon, so the title text
        // beside it is the only label for the row.
        Icon(
            imageVector        = Icons.Default.History,
            contentDescription = null,
            modifier           = Modifier.size(22.dp),
            tint               = YtTextPrimary,
        )
        Spacer(Modifier.width(10.dp))
        Text("Historial", color = YtTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }

    when {
        // The empty case shows only the hint text, so the LazyRow is never built with no items.
        history.isEmpty() -> Text(
            "Los videos que reproduzcas aparecerán aquí",
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = YtTextSecondary, fontSize = 13.sp,
        )
        else -> LazyRow(
            Modifier.padding(bottom = 14.dp),
            contentPadding        = PaddingValues(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only the first 15 entries are shown. For example, 40 entries give 15 cards, and 6
            // entries give all 6.
            val list = history.take(15)
            // Compose requires keys to be unique within this LazyRow, so no two of the 15 shown
            // items may share an id.
            items(list, key = { "hist_${it.id}" }) { item ->
                HistoryCard(item, onClick = { viewModel.playVideo(item) })
            }
        }
    }

    // The divider sits outside the when, so it is drawn in both the empty and the filled case.
    HorizontalDivider(color = YtDivider)
}
