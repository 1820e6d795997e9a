/*
 * The mini player of the TV layout: a focusable bar with the minimized video's thumbnail, title
 * and author, a play/pause and a close button, and a progress line. Selecting the bar expands the
 * player; dragging it up expands it and dragging it down closes it.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.garvivo.app.ui.theme.YtDivider
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtSurfaceElevated
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary
import com.garvivo.app.ui.util.tvFocusable
import com.garvivo.app.ui.viewmodel.VideoViewModel

/** Draws nothing while no video is loaded. */
@Composable
fun FloatingVideoMiniPlayer(
    viewModel: VideoViewModel,
    modifier: Modifier = Modifier
) {
    // collectAsState subscribes to the view model's playerState and recomposes on each emission,
    // so currentVideo, isPlaying and progress below are all read from the same snapshot and agree
    // within a frame.
    val playerState by viewModel.playerState.collectAsState()
    // The elvis return leaves the function before the Column is emitted, so no drag handler or
    // focus target exists while currentVideo is null.
    val video = playerState.currentVideo ?: return
    // The caller's modifier comes first, so its size and placement apply to the outer bar. Clip
    // comes before background, so the fill gets the 12 dp corners. pointerInput is keyed on
    // viewModel, so its gesture coroutine restarts only when a different view model is passed.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(YtSurfaceElevated)
            .pointerInput(viewModel) {
                // detectVerticalDragGestures keeps handling gestures one after another, so this
                // single handler object receives the change and vertical delta of every drag until
                // the pointerInput block restarts.
                detectVerticalDragGestures(onVerticalDrag = FloatingVideoMiniPlayerDragHandler(viewModel))
            }
    ) {
        // The 12 dp spacing separates the focus target from each of the two 40 dp buttons. The
        // focus target's weight(1f) gives it whatever width the buttons and gaps leave.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Thumbnail and text form one focus target that expands the player.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .tvFocusable(Color.White, 1.03f, 10.dp, onClick = { viewModel.expandPlayer() }),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 112 dp width with a 16:9 ratio gives a 63 dp tall thumbnail. Crop fills that
                // box and cuts off what overflows, and the title doubles as the image's content
                // description.
                AsyncImage(
                    model = video.thumbnailUrl,
                    contentDescription = video.title,
                    modifier = Modifier
                        .width(112.dp)
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
                // weight(1f) gives the text the width left after the 112 dp thumbnail and 12 dp
                // gap, so maxLines = 1 with an ellipsis cuts long titles and authors instead of
                // wrapping them.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = video.title,
                        color = YtTextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = video.author,
                        color = YtTextSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // isPlaying picks the icon and its label together: Pause and "Pausar" while playing,
            // otherwise PlayArrow and "Reproducir". The same toggle object is used in both cases,
            // and the icon only changes after playerState emits the new value.
            MiniPlayerButton(
                icon = if (playerState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                description = if (playerState.isPlaying) "Pausar" else "Reproducir",
                onClick = FloatingVideoMiniPlayerTogglePlayPause(viewModel)
            )
            // Closing goes through the view model. Once currentVideo becomes null, the early
            // return above stops drawing the bar.
            MiniPlayerButton(
                icon = Icons.Filled.Close,
                description = "Cerrar",
                onClick = FloatingVideoMiniPlayerClose(viewModel)
            )
        }
        // The line sits outside the padded Row, so it spans the full width of the clipped Column,
        // 3 dp high. The progress lambda reads playerState.progress when the indicator draws.
        LinearProgressIndicator(
            progress = { playerState.progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp),
            color = YtRed,
            trackColor = YtDivider
        )
    }
}

/** A round D-pad focusable icon button of the mini player. */
@Composable
private fun MiniPlayerButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit
) {
    // The 24 dp icon is centred in a 40 dp box, leaving 8 dp on each side.
    Box(
        modifier = Modifier
            .size(40.dp)
            .tvFocusable(Color.White, 1.12f, 20.dp, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The tint is fixed to white and does not follow the theme's text colours.
        Icon(icon, contentDescription = description, modifier = Modifier.size(24.dp), tint = Color.White)
    }
}
