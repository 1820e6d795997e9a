/*
 * Renders the download chip for a lazy list item in one of three looks: a small red spinner with a
 * percentage while downloading, a green done icon with "Descargado" once downloaded, or the
 * offline-download icon with "Descargar". The whole padded chip is clickable. Taps go through
 * DownloadClickAction, which receives the same flags and so matches what is drawn. Unlike the
 * other chips, it builds its own Row instead of calling WatchActionChip.
 */
package com.garvivo.app.ui.screens

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.TitoGreen
import com.garvivo.app.ui.theme.YtChipSurface
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.viewmodel.VideoViewModel

@Composable
internal fun DownloadAction(
    isDownloaded: Boolean,
    isDownloading: Boolean,
    viewModel: VideoViewModel,
    currentVideo: VideoItem,
    context: Context,
    showDeleteDownloadDialog: MutableState<Boolean>,
    progress: Float?
) {
    // Modifier order matters here. Clip comes before background, so the surface fill gets the
    // 20 dp rounded corners. Clickable comes before padding, so the touch target includes the
    // 14 by 8 dp padding and not only the content.
    val actionModifier =
        ((Modifier.clip(
            RoundedCornerShape(20.dp)
        ).background(YtChipSurface)).clickable
            (
            onClick = (
                DownloadClickAction(
                    isDownloaded = isDownloaded,
                    isDownloading = isDownloading,
                    viewModel = viewModel,
                    currentVideo = currentVideo,
                    context = context,
                    showDeleteDownloadDialog = showDeleteDownloadDialog
                )
                )
        )).padding(
            horizontal = 14.dp,
            vertical = 8.dp
        )
    Row(
        modifier = actionModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The downloading check comes first, so if both flags are true the spinner is shown
        // instead of the done state.
        if (isDownloading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = YtRed,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(6.dp))
            // Progress is treated as a fraction and truncated, not rounded: 0.456 becomes
            // 45.6, then 45, shown as "45%". A null progress shows "0%".
            Text(
                text = "${((progress ?: 0f) * 100).toInt()}%",
                color = YtTextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
        else {
            // Icon and tint both depend on isDownloaded: DownloadDone in TitoGreen when
            // finished, DownloadForOffline in YtTextPrimary otherwise. The content description
            // is the same in both states.
            Icon(
                imageVector = (
                    if (isDownloaded) {
                        Icons.Filled.DownloadDone
                    }
                    else {
                        Icons.Filled.DownloadForOffline
                    }
                    ),
                contentDescription = "Descargar",
                modifier = Modifier.size(18.dp),
                tint = (
                    if (isDownloaded) {
                        TitoGreen
                    }
                    else {
                        YtTextPrimary
                    }
                    )
            )
            Spacer(modifier = Modifier.width(6.dp))
            // takeIf yields "Descargado" only when isDownloaded is true. Otherwise it returns
            // null and the elvis operator falls back to "Descargar".
            Text(
                text = "Descargado".takeIf { isDownloaded } ?: "Descargar",
                color = YtTextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
