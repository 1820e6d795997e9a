/*
 * The expanded watch screen drawn over the app while a video is open and not minimized. The top is
 * YouTubeStyleVideoPlayer, wired to the view model's player calls; dragging it down minimizes.
 * Below it a lazy list holds the title and meta (opening the description sheet), the channel row
 * with subscribe, the action chips, the comments entry (opening the comments sheet) and the
 * recommended videos, which load more near the end. Fullscreen hides the list, turns the screen
 * to landscape and hides the system bars until it ends.
 */
package com.garvivo.app.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.data.model.VideoQuality
import com.garvivo.app.playback.VideoPlayerState
import com.garvivo.app.ui.components.ChannelAvatar
import com.garvivo.app.ui.components.VideoFeedCard
import com.garvivo.app.ui.components.YouTubeStyleVideoPlayer
import com.garvivo.app.ui.theme.YtBackground
import com.garvivo.app.ui.theme.YtChipSurface
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtSurface
import com.garvivo.app.ui.theme.YtSurfaceElevated
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary
import com.garvivo.app.ui.util.DeviceDetector
import com.garvivo.app.ui.util.DeviceFormFactor
import com.garvivo.app.ui.viewmodel.VideoViewModel

/** Speeds offered in the settings sheet. */
private val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/** Shown where comments go when the video has none. */
internal const val NO_COMMENTS_TEXT = "Aún no hay comentarios"

/**
 * Draws nothing while no video is loaded. onVideoActionsClick opens the caller's action sheet for a
 * recommended video.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchVideoOverlay(
    viewModel: VideoViewModel,
    onVideoActionsClick: (VideoItem) -> Unit
) {
    // The context is read once per composition and used both for detecting a TV and for the toast
    // and share actions further down.
    val context = LocalContext.current
    // The safe cast gives null when the context is not itself an Activity. Every orientation and
    // window call below goes through a safe call, so those calls are then skipped rather than
    // failing.
    val activity = context as? Activity
    // Reading the configuration makes a configuration change recompose the overlay and re-key the
    // TV check on the next line.
    val configuration = LocalConfiguration.current
    // Detection runs once per configuration, not on every recomposition. On a TV the result keeps
    // fullscreen from forcing landscape and is passed to the player.
    val isTvDevice = remember(configuration) { DeviceDetector.detect(context) == DeviceFormFactor.TV }

    // A by-delegated flow is read during composition, so any new player state recomposes the whole
    // overlay body.
    val playerState by viewModel.playerState.collectAsState()
    // Kept as State holders: the list, scroll and comment parts read them when they run.
    val recommendedVideos = viewModel.recommendedVideos.collectAsState()
    val isLoadingRecs by viewModel.isLoadingRecommendations.collectAsState()
    val isLoadingMoreRecs = viewModel.isLoadingMoreRecommendations.collectAsState()
    val comments = viewModel.comments.collectAsState()
    val isLoadingComments by viewModel.isLoadingComments.collectAsState()
    // The cast state is kept as a holder. Its value decides isCasting for the player, and the
    // holder itself is handed to the action row.
    val castState = viewModel.castState.collectAsState()
    // These four collections are only used for id lookups such as liked, saved, subscribed and
    // downloaded. A change to any of them recomposes the overlay.
    val likedVideos by viewModel.likedVideos.collectAsState()
    val watchLaterVideos by viewModel.watchLaterVideos.collectAsState()
    val subscribedChannels by viewModel.subscribedChannels.collectAsState()
    val downloadedVideos by viewModel.downloadedVideos.collectAsState()
    val downloadProgress by viewModel.downloadProgress.collectAsState()

    // These flags are MutableState objects rather than delegates so they can be handed to child
    // composables and action classes, which then close their own sheet or dialog.
    val showDescriptionSheet = remember { mutableStateOf(false) }
    val showCommentsSheet = remember { mutableStateOf(false) }
    val showSettingsSheet = remember { mutableStateOf(false) }
    val showDeleteDownloadDialog = remember { mutableStateOf(false) }
    // Nothing resets this flag when fullscreen ends, so the next fullscreen starts with the last
    // zoom choice.
    var resizeZoom by remember { mutableStateOf(false) }
    // The list state is remembered here, above the fullscreen branch. The LazyColumn leaves
    // composition in fullscreen, but its scroll position survives and is restored when fullscreen
    // ends.
    val listState = rememberLazyListState()

    // Each change of the last visible index is checked against the end of the list.
    LaunchedEffect(listState) {
        // snapshotFlow re-reads the list state whenever it changes and emits only values that
        // differ from the last one, so scrolling inside the same last item triggers nothing. The
        // effect is keyed on the remembered state, so one collector runs for as long as the
        // overlay stays composed.
        snapshotFlow(LastVisibleItemIndex(listState))
            .collect(LoadMoreRecommendedOnScroll(listState, viewModel, recommendedVideos, isLoadingMoreRecs))
    }

    // Entering fullscreen turns a phone to landscape and hides the bars; the result undoes both
    // when fullscreen ends or the overlay leaves.
    DisposableEffect(playerState.isFullscreen) {
        // The effect restarts whenever isFullscreen flips. The previous run's result is disposed
        // first, so leaving fullscreen undoes the setup before this block runs again with false
        // and sets nothing.
        if (playerState.isFullscreen) {
            // TVs keep their orientation. Phones are asked for sensor landscape, which allows
            // either landscape direction.
            if (!isTvDevice) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            activity?.window?.let { win ->
                WindowCompat.getInsetsController(win, win.decorView).apply {
                    // With this behavior, a swipe from the edge shows the bars only for a moment,
                    // and they hide again without leaving fullscreen.
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    hide(WindowInsetsCompat.Type.systemBars())
                }
            }
        }
        // The result is returned on both branches, so disposal also runs when the overlay leaves
        // composition while it is still in fullscreen.
        FullscreenDisposableEffect(isTvDevice, activity)
    }

    // The return comes after both effects are set up. So with no video the scroll collector and
    // the fullscreen effect still exist, while the player, the list, the sheets and the dialog are
    // all skipped.
    val currentVideo = playerState.currentVideo ?: return
    // The downloaded flag is found by a linear id match over the downloaded list on each
    // recomposition.
    val isDownloaded = downloadedVideos.any { it.id == currentVideo.id }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (playerState.isFullscreen) Color.Black else YtBackground)
    ) {
        // In fullscreen the player takes the whole screen. Otherwise its height comes from the
        // width at 16:9, so a 360dp-wide screen gives about 202.5dp, placed below the status bar.
        val playerModifier = if (playerState.isFullscreen) {
            Modifier.fillMaxSize()
        } else {
            // Drag-to-minimize is attached only in the windowed layout. The Unit key means the
            // detector is never restarted, so the DragToMinimize built on the first composition
            // stays in use.
            Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .pointerInput(Unit) { detectVerticalDragGestures(onVerticalDrag = DragToMinimize(viewModel)) }
        }
        // hasNext is true whenever any recommendation is loaded. The fullscreen toggle lambda
        // reads playerState from this composition and asks for the opposite value.
        YouTubeStyleVideoPlayer(
            player = viewModel.playerManager.player,
            playerState = playerState,
            hasPrevious = viewModel.hasPreviousVideo(),
            hasNext = recommendedVideos.value.isNotEmpty(),
            onMinimize = viewModel::minimizePlayer,
            onToggleFullscreen = { viewModel.setFullscreen(!playerState.isFullscreen) },
            onTogglePlayPause = viewModel::togglePlayPause,
            onPrevious = viewModel::playPreviousVideo,
            onNext = viewModel::playNextRecommended,
            onSeekToFraction = viewModel::seekToFraction,
            onSeekByDelta = viewModel::seekByDelta,
            onToggleAutoPlay = viewModel::setAutoPlay,
            onOpenSettings = { showSettingsSheet.value = true },
            isCasting = castState.value.connectedTv != null,
            onCastClick = viewModel::openCastSheet,
            resizeZoom = resizeZoom,
            // Zoom and rotation only matter while the video fills the screen.
            onToggleZoom = if (playerState.isFullscreen) ({ resizeZoom = !resizeZoom }) else null,
            isTvDevice = isTvDevice,
            onRotateScreen = if (playerState.isFullscreen) ({
                // The rotate action only flips between sensor portrait and sensor landscape. Any
                // current request other than portrait, including the landscape set on entering
                // fullscreen or the unchanged value on a TV, leads to portrait, so the first tap
                // after entering fullscreen on a phone gives portrait.
                activity?.requestedOrientation =
                    if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    } else {
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    }
            }) else null,
            modifier = playerModifier
        )

        // Outside fullscreen, the list fills the space left below the 16:9 player.
        if (!playerState.isFullscreen) {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // VideoDescriptionItem builds the item content, which is then invoked with this
                // item's scope.
                item { VideoDescriptionItem(showDescriptionSheet, currentVideo)(this) }
                // Subscription is matched by comparing channel ids with the video's authorId, not
                // the author's display name.
                item {
                    WatchChannelRow(
                        currentVideo = currentVideo,
                        isSubscribed = subscribedChannels.any { it.id == currentVideo.authorId },
                        viewModel = viewModel
                    )
                }
                // isDownloading is true whenever the progress map has an entry for this id.
                // dlProgress is null when there is no entry.
                item {
                    WatchVideoOverlayRow(
                        isLiked = likedVideos.any { it.id == currentVideo.id },
                        currentVideo = currentVideo,
                        viewModel = viewModel,
                        isSavedLater = watchLaterVideos.any { it.id == currentVideo.id },
                        context = context,
                        isDownloaded = isDownloaded,
                        isDownloading = currentVideo.id in downloadProgress,
                        showDeleteDownloadDialog = showDeleteDownloadDialog,
                        dlProgress = downloadProgress[currentVideo.id],
                        castState = castState
                    )
                }
                // The fixed items and the recommendations are given no keys, so the list tracks
                // them by position.
                item {
                    // The entry previews the first comment; the whole card opens the sheet.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(YtSurface)
                            .clickable(onClick = showCommentsAction(showCommentsSheet))
                            .padding(12.dp)
                    ) {
                        // The count is the size of the list loaded so far. With 20 comments
                        // fetched it reads "Comentarios  20", with two spaces before the number.
                        Text(
                            text = "Comentarios  ${comments.value.size}",
                            color = YtTextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(6.dp))
                        // Loading is checked first, so while a fetch runs, the loading text
                        // replaces any comments already present. For example, with 5 comments
                        // loaded and a refresh running, the card shows "Cargando comentarios...".
                        Text(
                            text = when {
                                isLoadingComments -> "Cargando comentarios..."
                                comments.value.isEmpty() -> NO_COMMENTS_TEXT
                                else -> comments.value.first().content
                            },
                            color = YtTextSecondary,
                            fontSize = 13.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // The top spinner appears only for the first fetch. Once any recommendation is
                // present, further loading shows only the spinner at the end of the list.
                if (isLoadingRecs && recommendedVideos.value.isEmpty()) {
                    item { WatchListSpinner() }
                }
                // Each card gets new click lambdas on every recomposition. A card counts as
                // downloaded when its id appears in the downloaded list.
                items(recommendedVideos.value) { video ->
                    VideoFeedCard(
                        video = video,
                        isDownloaded = downloadedVideos.any { it.id == video.id },
                        onClick = { viewModel.playVideo(video) },
                        onAuthorClick = OpenChannelAction(viewModel, video),
                        onMoreClick = { onVideoActionsClick(video) }
                    )
                }
                // This reads the same holder the scroll collector gets, so the end spinner and the
                // load-more check both see the current loading flag.
                if (isLoadingMoreRecs.value) {
                    item { WatchListSpinner() }
                }
            }
        }
    }

    // The sheets and the dialog are siblings of the Column and open as their own windows, so they
    // can still show while the player is in fullscreen.
    if (showDescriptionSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showDescriptionSheet.value = false },
            containerColor = YtSurfaceElevated
        ) {
            // The column scrolls by itself, so a long description does not need the sheet to be
            // taller than the screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text(currentVideo.title, color = YtTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(currentVideo.metadataLine(), color = YtTextSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                Text(currentVideo.description, color = YtTextPrimary, fontSize = 14.sp)
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The sheet shows a spinner while loading, the empty text when there are no comments, and
    // otherwise a list capped at 560dp so a long thread scrolls inside the sheet.
    if (showCommentsSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showCommentsSheet.value = false },
            containerColor = YtSurfaceElevated
        ) {
            Text(
                text = "Comentarios",
                color = YtTextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
            )
            when {
                isLoadingComments -> WatchListSpinner()
                comments.value.isEmpty() -> Text(
                    NO_COMMENTS_TEXT,
                    color = YtTextSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 24.dp)
                )
                else -> LazyColumn(
                    modifier = Modifier.heightIn(max = 560.dp),
                    content = WatchVideoCommentsList(comments)
                )
            }
        }
    }

    // The sheet gets the same MutableState, so picking an option can close it from inside.
    if (showSettingsSheet.value) {
        WatchSettingsSheet(viewModel, playerState, showSettingsSheet)
    }

    // Dismissing the dialog and pressing Cancel both use the same hide action. Only Borrar deletes
    // the download, acting on the video current at this composition.
    if (showDeleteDownloadDialog.value) {
        AlertDialog(
            onDismissRequest = HideDeleteDownloadDialog(showDeleteDownloadDialog),
            containerColor = YtSurfaceElevated,
            confirmButton = {
                Button(
                    onClick = DeleteDownloadAndNotify(viewModel, currentVideo, context, showDeleteDownloadDialog),
                    colors = ButtonDefaults.buttonColors(containerColor = YtRed)
                ) { Text("Borrar") }
            },
            dismissButton = {
                TextButton(onClick = HideDeleteDownloadDialog(showDeleteDownloadDialog)) { Text("Cancelar") }
            },
            title = { Text("Borrar descarga") },
            text = {
                Text(
                    "\"${currentVideo.title}\" se borrará del almacenamiento sin conexión.",
                    color = YtTextSecondary
                )
            }
        )
    }
}

/** Avatar and name open the channel (minimizing the player); the button toggles the subscription. */
@Composable
private fun WatchChannelRow(currentVideo: VideoItem, isSubscribed: Boolean, viewModel: VideoViewModel) {
    // The inner row takes weight 1, so it fills the space left after the subscribe button, which
    // keeps its natural width at the right. A long author name is cut with an ellipsis instead of
    // pushing the button out.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clipping before clickable keeps the press ripple inside the rounded shape around the
        // avatar and the name.
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(20.dp))
                .clickable(onClick = OpenChannelAction(viewModel, currentVideo)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChannelAvatar(currentVideo.author, currentVideo.authorAvatarUrl, 38.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    currentVideo.author,
                    color = YtTextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank subscriber text leaves out the second line, so the name is drawn alone.
                if (currentVideo.subscriberCountText.isNotBlank()) {
                    Text(currentVideo.subscriberCountText, color = YtTextSecondary, fontSize = 12.sp)
                }
            }
        }
        // The colours swap with the subscribed state. Subscribed draws primary text on the chip
        // surface, and not subscribed draws black text on a primary-coloured fill.
        Text(
            text = if (isSubscribed) "Suscrito" else "Suscribirse",
            color = if (isSubscribed) YtTextPrimary else Color.Black,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(if (isSubscribed) YtChipSurface else YtTextPrimary)
                .clickable(onClick = ToggleSubscribeAction(viewModel, currentVideo))
                .padding(horizontal = 14.dp, vertical = 8.dp)
        )
    }
}

/**
 * Quality and speed choices; picking one applies it and closes the sheet. The first option takes
 * focus shortly after opening, so a remote can move through the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WatchSettingsSheet(
    viewModel: VideoViewModel,
    playerState: VideoPlayerState,
    showSettingsSheet: MutableState<Boolean>
) {
    // The requester survives recompositions. LaunchedEffect(Unit) runs again each time the sheet
    // enters composition, which means on each opening, because closing removes the sheet.
    val settingsFocusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestSettingsFocus(settingsFocusRequester) }
    // Dismissing by swipe or by tapping outside uses a different hide action from the Cerrar
    // option at the bottom.
    ModalBottomSheet(
        onDismissRequest = HideSettingsSheetFromMenu(showSettingsSheet),
        containerColor = YtSurfaceElevated
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            WatchSettingsHeader("Calidad")
            // An option counts as selected when it equals the player state's quality. Only the
            // first entry carries the focus requester, so that is where remote focus starts.
            VideoQuality.entries.forEachIndexed { index, quality ->
                WatchSettingsOption(
                    label = quality.label,
                    selected = quality == playerState.selectedQuality,
                    onClick = ChangeQualityAndHideSettings(viewModel, quality, showSettingsSheet),
                    modifier = if (index == 0) Modifier.focusRequester(settingsFocusRequester) else Modifier
                )
            }
            WatchSettingsHeader("Velocidad")
            // The label turns 1.0 into "1x" and 2.0 into "2x", while 1.25 stays "1.25x". Selection
            // needs an exact float match, so a speed outside this list highlights no option.
            PLAYBACK_SPEEDS.forEach { speed ->
                WatchSettingsOption(
                    label = "${speed}x".replace(".0x", "x"),
                    selected = speed == playerState.playbackSpeed,
                    onClick = SetSpeedAndHideSettings(viewModel, speed, showSettingsSheet)
                )
            }
            WatchSettingsOption(label = "Cerrar", selected = false, onClick = HideSettingsSheetFromPanel(showSettingsSheet))
        }
    }
}

/**
 * This is a small secondary-colour label that heads each group of options.
 */
@Composable
private fun WatchSettingsHeader(title: String) {
    Text(
        title,
        color = YtTextSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 18.dp, top = 10.dp, bottom = 4.dp)
    )
}

/** A selected option is drawn in red and bold. */
@Composable
private fun WatchSettingsOption(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so the focus requester is attached before clickable.
    // Padding after clickable makes the whole padded row the touch and focus target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Only the colour and the weight show the selected state. Nothing else marks it.
        Text(
            label,
            color = if (selected) YtRed else YtTextPrimary,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/**
 * The same full-width, centred spinner is used for the first recommendations fetch, for loading
 * more, and for comments loading inside the sheet.
 */
@Composable
private fun WatchListSpinner() {
    // The 20dp padding gives the indicator a fixed margin wherever it sits in a list.
    Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = YtRed)
    }
}
