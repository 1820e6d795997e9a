/*
 * Shows a Media3 PlayerView, inflated from an XML layout, inside Compose through AndroidView. The
 * factory builds the view once, binds the player and sets focus, resize mode and screen-on flag,
 * while update reapplies the caller's current arguments on later recompositions.
 */
/*
 * Draws a full video player screen: a playback surface, two tap zones, a short-lived seek bubble,
 * a buffering spinner and a fading overlay of controls. Playback is never changed here. Every
 * action goes out through the callback parameters, and what is drawn comes from playerState,
 * hasPrevious, hasNext and the flags. Local state decides whether the overlay is visible, what the
 * seek bubble shows and whether the slider is being dragged. Every input bumps interactionCounter,
 * which restarts the auto-hide timer. Remote or keyboard keys and touch gestures feed the same
 * state, and focus moves between the container and the play/pause button as the overlay appears
 * and disappears.
 */
package com.garvivo.app.ui.components

import android.view.LayoutInflater
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.garvivo.app.R
import com.garvivo.app.data.model.formatMsToTimestamp
import com.garvivo.app.playback.VideoPlayerState
import com.garvivo.app.ui.theme.YtBlueAccent
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.util.tvFocusable
import kotlinx.coroutines.delay

// Composable that hosts a native PlayerView.
@Composable
fun TitoNativePlayerSurface(
    player: Player,
    resizeZoom: Boolean = false,
    isPlaying: Boolean = true,
    modifier: Modifier = Modifier
) {
    // The screen stays on only while the caller reports playback.
    val keepScreenOn = isPlaying
    // The factory runs once per view instance, and update runs after it and on every
    // recomposition, so new arguments apply without re-inflating.
    AndroidView(
        factory = { ctx ->
            val playerView = LayoutInflater.from(ctx).inflate(
                R.layout.tito_video_player_view,
                null
            ) as PlayerView
            playerView.player = player
            playerView.isFocusable = false
            playerView.isFocusableInTouchMode = false
            playerView.resizeMode = if (resizeZoom) {
                // ZOOM fills the bounds and crops overflow, while FIT keeps the whole frame with
                // letterboxing.
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            playerView.keepScreenOn = keepScreenOn
            playerView
        },
        modifier = modifier,
        update = { playerView ->
            if (playerView.player !== player) {
                // The identity check rebinds only when the caller passes a different Player
                // instance.
                playerView.player = player
            }
            val mode = if (resizeZoom) {
                // This mapping repeats the factory's and must stay in step with it.
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            if (playerView.resizeMode != mode) {
                // Comparing first avoids reassigning an unchanged mode on every recomposition.
                playerView.resizeMode = mode
            }
            playerView.keepScreenOn = keepScreenOn
        }
    )
}

/**
 * Callers own playback: this composable only reads playerState and reports intent through
 * callbacks, so a button whose callback does nothing still restarts the hide timer. Nullable
 * callbacks remove their buttons entirely when null. isTvDevice hides the rotate and fullscreen
 * buttons whatever callbacks are passed.
 */
@Composable
fun YouTubeStyleVideoPlayer(
    player: Player,
    playerState: VideoPlayerState,
    hasPrevious: Boolean,
    hasNext: Boolean,
    onMinimize: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeekToFraction: (Float) -> Unit,
    onSeekByDelta: (Long) -> Unit,
    onToggleAutoPlay: (Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    isCasting: Boolean = false,
    onCastClick: () -> Unit = {},
    resizeZoom: Boolean = false,
    onToggleZoom: (() -> Unit)? = null,
    isTvDevice: Boolean = false,
    onRotateScreen: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Starts true, so the overlay shows on entry. The auto-hide effect below only turns it false
    // while playing, so a paused video keeps its controls up until the user hides them.
    var controlsVisible by remember { mutableStateOf(true) }
    // Its value never matters, only that it changes. It is a key of the auto-hide effect, so each
    // increment cancels the pending 3200 ms delay and starts a new one. Example: controls shown at
    // t=0 and a button pressed at t=2 s means the overlay hides at t=5.2 s instead of t=3.2 s.
    var interactionCounter by remember { mutableIntStateOf(0) }
    // Text of the seek bubble, where null means no bubble. D-pad and double-tap seeks set it, and
    // the effect keyed on it clears it.
    var seekFeedbackText by remember { mutableStateOf<String?>(null) }
    // Picks the bubble's side and icon: true puts it at the right edge with a fast-forward icon,
    // false at the left edge with a rewind icon.
    var seekFeedbackRight by remember { mutableStateOf(true) }
    // Slider feedback
    var isDraggingSlider by remember { mutableStateOf(false) }
    // Last value the slider reported during a drag. It is only read while isDraggingSlider is true
    // and when the drag finishes, so its initial 0f is never shown or seeked to unless a drag
    // happened first.
    var dragFraction by remember { mutableFloatStateOf(0f) }

    // Auto-hide timer. A change in any of the four keys cancels the running coroutine and
    // relaunches it. Showing controls, starting playback, interacting or ending a drag therefore
    // all restart the 3200 ms countdown. Pausing or starting a drag cancels the countdown without
    // scheduling a new one, because the condition then fails.
    LaunchedEffect(controlsVisible, playerState.isPlaying, interactionCounter, isDraggingSlider) {
        // Hiding is scheduled only while all three hold. During a drag the overlay stays up, so
        // the slider under the finger is not faded away mid-gesture.
        if (controlsVisible && playerState.isPlaying && !isDraggingSlider) {
            delay(3200)
            controlsVisible = false
        }
    }

    // Clears the bubble 750 ms after its text changes. The key is the text itself, so setting the
    // same text again while it shows does not restart the delay. Example: two +10 s seeks 500 ms
    // apart still clear the bubble 750 ms after the first one.
    LaunchedEffect(seekFeedbackText) {
        if (seekFeedbackText != null) {
            delay(750)
            seekFeedbackText = null
        }
    }

    // One requester for the whole player container, which takes key events when no control holds
    // focus, and one attached to the play/pause button in the overlay.
    val playerFocusRequester = remember { FocusRequester() }
    val playPauseFocusRequester = remember { FocusRequester() }

    // Solicitar foco inicial para la pantalla
    LaunchedEffect(Unit) {
        // Runs once on first composition. The controlsVisible effect below also runs on first
        // composition, with controls visible, and requests focus for play/pause.
        playerFocusRequester.requestFocus()
    }

    // Gestionar el cambio de foco al ocultarse/mostrarse los controles de la GUI Compose
    LaunchedEffect(controlsVisible) {
        // Keyed on visibility only, so focus moves once per show or hide, not on every interaction
        // that restarts the timer.
        if (!controlsVisible) {
            // El foco vuelve al contenedor principal para que los D-Pad laterales hagan seek y el central haga toggle
            playerFocusRequester.requestFocus()
        } else {
            // Con los controles visibles inicializamos el foco sobre "Play/Pause"
            playPauseFocusRequester.requestFocus()
        }
    }

    // Root container: the black backdrop, the target of playerFocusRequester and the key handler
    // for the whole screen. onKeyEvent here also receives key-down events that a focused
    // descendant did not consume, so the slider's own handler below gets Left and Right first.
    // Only key-down events are acted on; everything else returns false and passes on.
    Box(
        modifier = modifier
            .background(Color.Black)
            .focusRequester(playerFocusRequester)
            .focusable() // Atrapar eventos de tecleo del TV sin seleccionar ningún botón específico
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    // Every listed branch returns true to consume the key. Unlisted keys return
                    // false and keep their default handling.
                    when (event.key) {
                        // Left and rewind seek back 10 000 ms through the caller, put the bubble
                        // on the left, bring up the controls and bump the counter so the hide
                        // timer restarts.
                        Key.DirectionLeft, Key.MediaRewind -> {
                            onSeekByDelta(-10_000L)
                            seekFeedbackRight = false
                            seekFeedbackText = "-10 s"
                            controlsVisible = true
                            interactionCounter++
                            true
                        }
                        // Mirror of the rewind branch: +10 000 ms, bubble on the right.
                        Key.DirectionRight, Key.MediaFastForward -> {
                            onSeekByDelta(10_000L)
                            seekFeedbackRight = true
                            seekFeedbackText = "+10 s"
                            controlsVisible = true
                            interactionCounter++
                            true
                        }
                        // Confirm keys show the controls and toggle playback. Showing comes first,
                        // so a press that pauses also leaves the overlay up; the hide timer only
                        // runs while playing, so it then stays.
                        Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.Spacebar -> {
                            controlsVisible = true
                            interactionCounter++
                            onTogglePlayPause()
                            true
                        }
                        // The combined play/pause key always flips the play state, unlike the
                        // separate Play and Pause keys below.
                        Key.MediaPlayPause -> {
                            onTogglePlayPause()
                            controlsVisible = true
                            interactionCounter++
                            true
                        }
                        // The Play key acts in one direction only. It toggles only when
                        // playerState reports not playing, so pressing it during playback just
                        // reveals the controls.
                        Key.MediaPlay -> {
                            if (!playerState.isPlaying) {
                                onTogglePlayPause()
                            }
                            controlsVisible = true
                            interactionCounter++
                            true
                        }
                        // The Pause key mirrors Play: it toggles only while playing.
                        Key.MediaPause -> {
                            if (playerState.isPlaying) {
                                onTogglePlayPause()
                            }
                            controlsVisible = true
                            interactionCounter++
                            true
                        }
                        // Up and Down only reveal the controls and restart the timer. They are
                        // consumed here, so they do not move focus from this container.
                        Key.DirectionUp, Key.DirectionDown -> {
                            controlsVisible = true
                            interactionCounter++
                            true
                        }
                        // Back works in two stages. With controls showing, the first press hides
                        // them, and the focus effect returns focus to the container. With controls
                        // hidden, it calls onMinimize. It does not bump the counter, since hiding
                        // needs no timer.
                        Key.Back, Key.Escape -> {
                            if (controlsVisible) {
                                controlsVisible = false
                            } else {
                                onMinimize()
                            }
                            true
                        }
                        else -> false
                    }
                } else false
            },
        contentAlignment = Alignment.TopStart
    ) {
        // First child, so it is drawn beneath the tap zones, bubble and overlay. It receives the
        // zoom flag and the playing state along with the player.
        TitoNativePlayerSurface(
            player,
            resizeZoom,
            playerState.isPlaying,
            Modifier.fillMaxSize()
        )

        // Two equal-weight boxes split the screen into left and right halves for touch input. They
        // are drawn above the surface and beneath the seek bubble, spinner and overlay.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Left half. A double tap seeks back 10 s and shows the left bubble without changing
            // overlay visibility, and a single tap toggles the overlay. Because a double-tap
            // handler is present, detectTapGestures waits out the double-tap timeout before
            // reporting a single tap, so the toggle lags slightly behind the touch.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .pointerInput(Unit) {
                        detectTapGestures(
                            onDoubleTap = {
                                onSeekByDelta(-10_000L)
                                seekFeedbackRight = false
                                seekFeedbackText = "-10 s"
                                interactionCounter++
                            },
                            onTap = {
                                controlsVisible = !controlsVisible
                                interactionCounter++
                            }
                        )
                    }
            )
            // Right half: the same gestures, with the double tap seeking forward 10 s and the
            // bubble on the right.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .pointerInput(Unit) {
                        detectTapGestures(
                            onDoubleTap = {
                                onSeekByDelta(10_000L)
                                seekFeedbackRight = true
                                seekFeedbackText = "+10 s"
                                interactionCounter++
                            },
                            onTap = {
                                controlsVisible = !controlsVisible
                                interactionCounter++
                            }
                        )
                    }
            )
        }

        // The bubble exists only while the text is non-null, so the 750 ms effect above is what
        // removes it.
        if (seekFeedbackText != null) {
            // Placed at the vertical centre of the edge the last seek pointed to, inset 36 dp, as
            // a dark translucent pill.
            Box(
                modifier = Modifier
                    .align(if (seekFeedbackRight) Alignment.CenterEnd else Alignment.CenterStart)
                    .padding(horizontal = 36.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.65f))
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = if (seekFeedbackRight) Icons.Filled.FastForward else Icons.Filled.FastRewind,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = Color.White
                    )
                    // The !! is needed because seekFeedbackText is a delegated var, which Kotlin
                    // cannot smart-cast. The enclosing check has just read it as non-null in this
                    // same composition.
                    Text(
                        text = seekFeedbackText!!,
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // The centre spinner shows only while the overlay is hidden. When the overlay shows, the
        // play/pause button takes over the spinner, so buffering is drawn in one place at a time.
        if (playerState.isBuffering && !controlsVisible) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(44.dp),
                color = YtRed,
                strokeWidth = 3.dp
            )
        }

        // The overlay fades in and out with controlsVisible. While fading out its buttons are
        // still composed, and the focus effect above moves focus to the container at the moment of
        // hiding.
        AnimatedVisibility(
            visible = controlsVisible,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Scrim behind all controls: a vertical gradient darker at the top (0.68 alpha) and
            // bottom (0.78) than in the middle (0.30). This gives contrast to the top bar and to
            // the time row and slider, while the centre stays lighter.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = 0.68f),
                                Color.Black.copy(alpha = 0.30f),
                                Color.Black.copy(alpha = 0.78f)
                            )
                        )
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // Top bar: a weighted left group (down arrow and title) and a right group (cast,
                // auto-play, settings), pushed to opposite edges by SpaceBetween.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1 lets this group take the leftover width, which is what lets a long
                    // title shrink and ellipsize instead of pushing the right-hand buttons off
                    // screen.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The down-arrow button acts on the current mode. In fullscreen it calls
                        // onToggleFullscreen to leave it; otherwise it calls onMinimize. Unlike
                        // most overlay buttons, it does not bump interactionCounter.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .tvFocusable(
                                    focusBorderColor = Color.White,
                                    focusedScale = 1.12f,
                                    cornerRadius = 20.dp,
                                    onClick = {
                                        if (playerState.isFullscreen) onToggleFullscreen() else onMinimize()
                                    }
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Filled.KeyboardArrowDown,
                                contentDescription = if (playerState.isFullscreen) "Salir pantalla completa" else "Minimizar",
                                modifier = Modifier.size(28.dp),
                                tint = Color.White
                            )
                        }

                        // The title appears only in fullscreen. A missing current video shows an
                        // empty string rather than removing the Text, and a long title ends in an
                        // ellipsis on one line.
                        if (playerState.isFullscreen) {
                            val titleText = playerState.currentVideo?.title ?: ""
                            Text(
                                text = titleText,
                                modifier = Modifier.padding(end = 12.dp),
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The cast button only forwards the click. Its icon and blue tint follow
                        // isCasting, which the caller supplies.
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .tvFocusable(
                                    focusBorderColor = Color.White,
                                    focusedScale = 1.12f,
                                    cornerRadius = 19.dp,
                                    onClick = {
                                        onCastClick()
                                        interactionCounter++
                                    }
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = if (isCasting) Icons.Filled.CastConnected else Icons.Filled.Cast,
                                contentDescription = "Transmitir a TV",
                                modifier = Modifier.size(20.dp),
                                tint = if (isCasting) YtBlueAccent else Color.White
                            )
                        }

                        // The auto-play pill sends the negation of the current playerState value.
                        // Its drawn state therefore changes only once the caller updates
                        // playerState.
                        Row(
                            modifier = Modifier
                                .tvFocusable(
                                    focusBorderColor = Color.White,
                                    focusedScale = 1.06f,
                                    cornerRadius = 16.dp,
                                    onClick = {
                                        onToggleAutoPlay(!playerState.autoPlayEnabled)
                                        interactionCounter++
                                    }
                                )
                                .clip(RoundedCornerShape(16.dp))
                                .background(Color.Black.copy(alpha = 0.45f))
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Auto",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Spacer(Modifier.width(4.dp))
                            // Drawn switch: a 26×14 dp track, red when auto-play is on and dark
                            // grey when off. The box alignment moves the 10 dp knob to the right
                            // end when on and to the left end when off.
                            Box(
                                modifier = Modifier
                                    .width(26.dp)
                                    .height(14.dp)
                                    .clip(RoundedCornerShape(7.dp))
                                    .background(if (playerState.autoPlayEnabled) YtRed else Color.DarkGray),
                                contentAlignment = if (playerState.autoPlayEnabled) Alignment.CenterEnd else Alignment.CenterStart
                            ) {
                                Box(
                                    modifier = Modifier
                                        .padding(2.dp)
                                        .size(10.dp)
                                        .clip(CircleShape)
                                        .background(Color.White)
                                )
                            }
                        }

                        // The settings chip shows the selected quality's label next to the gear
                        // icon and only reports the click.
                        Row(
                            modifier = Modifier
                                .tvFocusable(
                                    focusBorderColor = Color.White,
                                    focusedScale = 1.08f,
                                    cornerRadius = 16.dp,
                                    onClick = {
                                        onOpenSettings()
                                        interactionCounter++
                                    }
                                )
                                .clip(RoundedCornerShape(16.dp))
                                .background(Color.Black.copy(alpha = 0.55f))
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Settings,
                                contentDescription = "Calidad y velocidad",
                                modifier = Modifier.size(16.dp),
                                tint = Color.White
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = playerState.selectedQuality.label,
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }

                // Centre transport row: previous, play/pause and next, spaced 28 dp apart.
                Row(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Previous counts as active when there is a previous item or playback is past
                    // 4 000 ms. Example: at 6 500 ms with no previous item, the icon is full white
                    // and a click calls onPrevious. At 2 000 ms with none, it is dimmed to 40%
                    // alpha and a click only restarts the hide timer.
                    val activeSkipPreviousColor =
                        if (hasPrevious || playerState.currentPositionMs > 4_000L) Color.White
                        else Color.White.copy(alpha = 0.40f)

                    Box(
                        modifier = Modifier
                            .size(54.dp)
                            .tvFocusable(
                                focusBorderColor = Color.White,
                                focusedScale = 1.15f,
                                cornerRadius = 27.dp,
                                onClick = {
                                    if (hasPrevious || playerState.currentPositionMs > 4_000L) {
                                        onPrevious()
                                    }
                                    interactionCounter++
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.SkipPrevious,
                            contentDescription = "Anterior",
                            modifier = Modifier.size(34.dp),
                            tint = activeSkipPreviousColor
                        )
                    }

                    // Carries playPauseFocusRequester, so the focus effect lands on this button
                    // each time the overlay appears.
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .focusRequester(playPauseFocusRequester)
                            .tvFocusable(
                                focusBorderColor = Color.White,
                                focusedScale = 1.15f,
                                cornerRadius = 34.dp,
                                onClick = {
                                    onTogglePlayPause()
                                    interactionCounter++
                                }
                            )
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.65f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // While buffering, the button shows a spinner instead of the icon but
                        // stays clickable, so a toggle still goes out.
                        if (playerState.isBuffering) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(32.dp),
                                color = Color.White,
                                strokeWidth = 3.dp
                            )
                        } else {
                            // The icon and its description name the action a click will take:
                            // Pause while playing, Play otherwise.
                            Icon(
                                imageVector = if (playerState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = if (playerState.isPlaying) "Pausar" else "Reproducir",
                                modifier = Modifier.size(40.dp),
                                tint = Color.White
                            )
                        }
                    }

                    // Next has no position rule. It is active only when hasNext is true, and a
                    // click while inactive only bumps the counter.
                    val activeSkipNextColor = if (hasNext) Color.White else Color.White.copy(alpha = 0.40f)

                    Box(
                        modifier = Modifier
                            .size(54.dp)
                            .tvFocusable(
                                focusBorderColor = Color.White,
                                focusedScale = 1.15f,
                                cornerRadius = 27.dp,
                                onClick = {
                                    if (hasNext) {
                                        onNext()
                                    }
                                    interactionCounter++
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.SkipNext,
                            contentDescription = "Siguiente",
                            modifier = Modifier.size(34.dp),
                            tint = activeSkipNextColor
                        )
                    }
                }

                // Bottom block: the time and option row above a full-width slider, padded clear of
                // the navigation bar inset.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(start = 16.dp, top = 0.dp, end = 12.dp, bottom = 14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Both values go through formatMsToTimestamp and are shown as "current /
                        // total".
                        val currentTimeText = formatMsToTimestamp(playerState.currentPositionMs)
                        val durationTimeText = formatMsToTimestamp(playerState.durationMs)
                        Text(
                            text = "$currentTimeText / $durationTimeText",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The zoom chip exists only when a callback is given. The icon tint
                            // and the label ("Llenar" when resizeZoom is true, "Ajustar"
                            // otherwise) follow the resizeZoom parameter, so they change only
                            // after the caller passes a new value.
                            if (onToggleZoom != null) {
                                Row(
                                    modifier = Modifier
                                        .tvFocusable(
                                            focusBorderColor = Color.White,
                                            focusedScale = 1.08f,
                                            cornerRadius = 14.dp,
                                            onClick = {
                                                onToggleZoom()
                                                interactionCounter++
                                            }
                                        )
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(Color.Black.copy(alpha = 0.55f))
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.AspectRatio,
                                        contentDescription = "Ajustar pantalla",
                                        modifier = Modifier.size(16.dp),
                                        tint = if (resizeZoom) YtBlueAccent else Color.White
                                    )
                                    Spacer(Modifier.width(4.dp))
                                    Text(
                                        text = if (resizeZoom) "Llenar" else "Ajustar",
                                        color = Color.White,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }

                            // The rotate button needs both a non-TV device and a non-null
                            // callback.
                            if (!isTvDevice && onRotateScreen != null) {
                                Box(
                                    modifier = Modifier
                                        .size(36.dp)
                                        .tvFocusable(
                                            focusBorderColor = Color.White,
                                            focusedScale = 1.12f,
                                            cornerRadius = 18.dp,
                                            onClick = {
                                                onRotateScreen()
                                                interactionCounter++
                                            }
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.ScreenRotation,
                                        contentDescription = "Girar pantalla",
                                        modifier = Modifier.size(20.dp),
                                        tint = Color.White
                                    )
                                }
                            }
                            // The fullscreen toggle is hidden on TV devices. Its icon switches to
                            // the exit form while playerState reports fullscreen.
                            if (!isTvDevice) {
                                Box(
                                    modifier = Modifier
                                        .size(36.dp)
                                        .tvFocusable(
                                            focusBorderColor = Color.White,
                                            focusedScale = 1.12f,
                                            cornerRadius = 18.dp,
                                            onClick = {
                                                onToggleFullscreen()
                                                interactionCounter++
                                            }
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        imageVector = if (playerState.isFullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                                        contentDescription = "Pantalla completa",
                                        modifier = Modifier.size(24.dp),
                                        tint = Color.White
                                    )
                                }
                            }
                        }
                    }

                    // While dragging, the slider shows dragFraction, so position updates do not
                    // pull the thumb back under the finger; otherwise it shows
                    // playerState.progress. It keeps the default 0 to 1 range, so both values are
                    // fractions. The seek happens once, in onValueChangeFinished, with the last
                    // dragged fraction. Example: dragging to 0.25 and releasing calls
                    // onSeekToFraction(0.25f) once, not on every step. Ending the drag also flips
                    // isDraggingSlider, a hide-timer key, so the countdown restarts.
                    Slider(
                        value = if (isDraggingSlider) dragFraction else playerState.progress,
                        onValueChange = { fraction ->
                            isDraggingSlider = true
                            dragFraction = fraction
                            interactionCounter++
                        },
                        onValueChangeFinished = {
                            isDraggingSlider = false
                            onSeekToFraction(dragFraction)
                            interactionCounter++
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(26.dp)
                            .tvFocusable(
                                focusBorderColor = Color.White,
                                cornerRadius = 6.dp
                            )
                            .onKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown) {
                                    // This handler sits on a descendant of the root and consumes
                                    // Left and Right first. One press therefore seeks 10 s once
                                    // rather than again in the root handler. Unlike the root
                                    // handler, it shows no seek bubble and does not set
                                    // controlsVisible.
                                    when (event.key) {
                                        Key.DirectionLeft -> {
                                            onSeekByDelta(-10_000L)
                                            interactionCounter++
                                            true
                                        }
                                        Key.DirectionRight -> {
                                            onSeekByDelta(10_000L)
                                            interactionCounter++
                                            true
                                        }
                                        else -> false
                                    }
                                } else false
                            },
                        colors = SliderDefaults.colors(
                            thumbColor = YtRed,
                            activeTrackColor = YtRed,
                            inactiveTrackColor = Color.White.copy(alpha = 0.35f)
                        )
                    )
                }
            }
        }

        // The manager's error, drawn above the overlay so it stays readable; it goes away when a
        // new playVideo clears errorMessage. Taps pass through it to the controls beneath.
        playerState.errorMessage?.let { message ->
            Text(
                text = message,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black.copy(alpha = 0.85f))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}
