/*
 * Bottom sheet of actions for one video: play, watch later, like, download (or delete when it is
 * downloaded), go to the channel and share. Every action runs its callback and then dismisses.
 */
package com.garvivo.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Downloading
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAddCheck
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.YtDivider
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtSurfaceElevated
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary

/** downloadProgress runs from 0 to 1 and is read only while isDownloading. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoActionBottomSheet(
    video: VideoItem,
    isLiked: Boolean,
    isWatchLater: Boolean,
    isDownloaded: Boolean,
    isDownloading: Boolean,
    downloadProgress: Float?,
    onDismiss: () -> Unit,
    onPlay: () -> Unit,
    onWatchLaterClick: () -> Unit,
    onLikeClick: () -> Unit,
    onDownloadClick: () -> Unit,
    onAuthorClick: () -> Unit
) {
    // LocalContext is read during composition because click lambdas cannot read composition
    // locals. The captured context is then handed to the share action.
    val context = LocalContext.current
    // onDismissRequest is what runs when the sheet is swiped down, tapped outside or closed with
    // back.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = YtSurfaceElevated) {
        // navigationBarsPadding keeps the last action row above the system navigation bar.
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp)) {
            Text(
                text = video.title,
                color = YtTextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 20.dp)
            )
            Text(
                text = video.author,
                color = YtTextSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)
            )
            HorizontalDivider(color = YtDivider, modifier = Modifier.padding(vertical = 6.dp))
            // SheetActionRow takes a () -> Unit, so each action object passed here has to be
            // callable as a function with no arguments.
            SheetActionRow(Icons.Default.PlayArrow, "Reproducir ahora", PlayNowAction(onPlay, onDismiss))
            // The icon and label name what a tap will do from the current state, for example
            // removing the video when it is already saved.
            SheetActionRow(
                if (isWatchLater) Icons.Default.PlaylistAddCheck else Icons.AutoMirrored.Filled.PlaylistAdd,
                if (isWatchLater) "Quitar de Ver más tarde" else "Guardar en Ver más tarde",
                ToggleWatchLaterAction(onWatchLaterClick, onDismiss)
            )
            // Filled thumb when liked, outlined when not.
            SheetActionRow(
                if (isLiked) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp,
                if (isLiked) "Quitar Me gusta" else "Me gusta",
                ToggleLikeAction(onLikeClick, onDismiss)
            )
            // A download in progress shows its percentage; the caller ignores taps on it.
            SheetActionRow(
                when {
                    // isDownloaded is checked first, so if both flags are true the row offers
                    // deletion.
                    isDownloaded -> Icons.Default.Delete
                    isDownloading -> Icons.Default.Downloading
                    else -> Icons.Default.Download
                },
                when {
                    isDownloaded -> "Eliminar descarga"
                    // A null progress counts as 0, and toInt truncates: 0.437 becomes 43.7 and
                    // shows as "Descargando 43%".
                    isDownloading -> "Descargando ${((downloadProgress ?: 0f) * 100).toInt()}%"
                    else -> "Descargar"
                },
                DownloadAction(onDownloadClick, onDismiss),
                tint = if (isDownloaded) YtRed else YtTextPrimary
            )
            SheetActionRow(Icons.Default.AccountCircle, "Ir al canal", OpenChannelAction(onAuthorClick, onDismiss))
            // Sharing is the only action built from the video itself plus the captured context
            // rather than a caller callback.
            SheetActionRow(Icons.Default.Share, "Compartir", ShareVideoAction(context, onDismiss, video))
        }
    }
}

/**
 * The whole row is the tap target: clickable comes before padding, so the margins respond too.
 */
@Composable
private fun SheetActionRow(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    tint: Color = YtTextPrimary
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no description because the label beside it already names the action. The
        // tint affects only the icon, so a red delete row keeps its label in the primary colour.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        Spacer(modifier = Modifier.width(18.dp))
        Text(text = label, color = YtTextPrimary, fontSize = 15.sp)
    }
}
