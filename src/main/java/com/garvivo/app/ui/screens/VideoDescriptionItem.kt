/*
 * Draws the tappable title and metadata block of a video's description as an item in a lazy list.
 * A tap sets a flag shared with the caller, who uses it to show the full description.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary

/**
 * The caller owns showDescriptionSheet. This item only ever sets it to true and leaves resetting
 * it to whoever shows the sheet.
 */
internal class VideoDescriptionItem(private val showDescriptionSheet: MutableState<Boolean>, private val currentVideo: VideoItem) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // YouTube-style description section with "...más"
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showDescriptionSheet.value = true } // Abre bottom sheet con descripción completa
                .padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            // Título del video
            Text(
                currentVideo.title,
                color = YtTextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 23.sp
            )

            Spacer(modifier = Modifier.height(6.dp))

            // Metadata line: views, date + "...más"
            val metaLine = listOfNotNull(
                currentVideo.formattedViews().takeIf { it.isNotBlank() },
                currentVideo.publishedText.takeIf { it.isNotBlank() },
                "...más"
            ).joinToString("  •  ")
            Text(
                metaLine,
                color = YtTextSecondary,
                fontSize = 12.sp
            )
        }
    }
}
