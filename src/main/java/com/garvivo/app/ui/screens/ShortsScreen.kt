/*
 * Shows a vertical, swipeable feed of short videos that all share one ExoPlayer, which is
 * re-pointed at whichever page is current. Data flows from the view model's state flows into the
 * pager. A keyed effect resolves the current item's stream and loads either a progressive MP4
 * source or a DASH manifest source into the shared player. A player listener mirrors playing and
 * buffering state into Compose state that drives the spinner and play overlay. On a playback error
 * the listener retries the loaded item once through the progressive factory. Screen visibility
 * pauses or resumes the player, and pausing the view model's own video avoids two players sounding
 * at once.
 */
package com.garvivo.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.garvivo.app.data.api.RetrofitClient
import com.garvivo.app.playback.YouTubeStreamResolver
import com.garvivo.app.ui.components.ChannelAvatar
import com.garvivo.app.ui.components.TitoNativePlayerSurface
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtTextSecondary
import com.garvivo.app.ui.viewmodel.VideoViewModel

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ShortsScreen(
    viewModel: VideoViewModel,
    isScreenActive: Boolean,
    modifier: Modifier = Modifier
) {
    // Captured once for the track selector, the data source factories, the player builder and the
    // share intent, so all of them use the same context.
    val context = LocalContext.current
    val shorts by viewModel.shortsVideos.collectAsState()
    val loadingShorts by viewModel.isLoadingShorts.collectAsState()
    val likedVideos by viewModel.likedVideos.collectAsState()
    val watchLater by viewModel.watchLaterVideos.collectAsState()
    // Id of the item currently loaded into the shared player, or null when nothing is loaded. The
    // page effect compares against it so the same item is not reloaded, and the error retry reads
    // it to decide whether to act.
    var activePlaybackVideoId by remember { mutableStateOf<String?>(null) }
    // Id of the item the error retry has already reloaded once. It is cleared when playback runs
    // again, so a later failure of a playing item gets its own retry.
    var retriedPlaybackVideoId by remember { mutableStateOf<String?>(null) }
    // Written only by the player listener. It starts as true, so the play overlay stays hidden
    // until the first isPlaying callback arrives.
    var shortPlaying by remember { mutableStateOf(true) }
    // Starts as true so the spinner shows before the first source is prepared. The listener then
    // keeps it true for both the BUFFERING and IDLE states.
    var shortBuffering by remember { mutableStateOf(true) }

    // Audio track selection prefers the listed Spanish language tags, tried in the order given.
    // Undetermined-language text tracks are not auto-selected.
    val trackSelector = remember {
        DefaultTrackSelector(context).apply {
            val params = buildUponParameters()
                .setPreferredAudioLanguages("es", "es-419", "es-ES", "es-MX", "es-CO", "spa")
                .setSelectUndeterminedTextLanguage(false)
            setParameters(params)
        }
    }
    // Factory for the DASH fallback path. It is the only one that sends an Accept-Language header,
    // and it shares the user agent, the 8 s connect and 15 s read timeouts, and redirect handling
    // with the progressive factory.
    val dashFactory = remember {
        val baseHttp = DefaultHttpDataSource.Factory()
            .setUserAgent(SHORTS_USER_AGENT)
            .setDefaultRequestProperties(mapOf("Accept-Language" to "es-419,es;q=0.9,es-ES;q=0.8,en;q=0.5"))
            .setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(true)
            .setKeepPostFor302Redirects(true)
        // DefaultDataSource wraps the HTTP factory, so non-HTTP URIs in a manifest can also be
        // opened while HTTP requests still carry these settings.
        DashMediaSource.Factory(DefaultDataSource.Factory(context, baseHttp))
    }
    // Used both for direct MP4 playback and for the error retry. That is why it is built once here
    // and not inside the effect.
    val httpFactory = remember {
        ProgressiveMediaSource.Factory(
            DefaultHttpDataSource.Factory()
                .setUserAgent(SHORTS_USER_AGENT)
                .setConnectTimeoutMs(8_000)
                .setReadTimeoutMs(15_000)
                .setAllowCrossProtocolRedirects(true)
                .setKeepPostFor302Redirects(true)
        )
    }
    // ExoPlayer compartido: se reutiliza al cambiar de ítem.
    val shortPlayer = remember {
        // Load control keeps 10 s to 30 s buffered. Playback starts after 800 ms of data, and
        // after a stall it resumes once 1,500 ms is buffered. The audio attributes passed with
        // true let the player manage audio focus, and REPEAT_MODE_ONE loops each short.
        ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(10_000, 30_000, 800, 1_500)
                    .build()
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            .build()
            .apply { repeatMode = Player.REPEAT_MODE_ONE }
    }
    // Keyed on the remembered player, so the listener is attached once, and removed with the
    // player released when this composable leaves composition (a tab switch stops its sound).
    DisposableEffect(shortPlayer) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                shortPlaying = isPlaying
                if (isPlaying) retriedPlaybackVideoId = null
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // IDLE counts as buffering, so the spinner also covers the gap before prepare() is
                // called and any time after an error.
                shortBuffering = playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE
            }

            // The retry builds a progressive source from the current media item and resumes at the
            // same position, clamped to 0 or more. It does nothing if no item is active, the
            // active id is no longer in the list, the player has no current item, or this item
            // was already retried without playing since.
            override fun onPlayerError(exception: PlaybackException) {
                // Reintento del ítem activo con la fuente progresiva.
                val videoId = activePlaybackVideoId ?: return
                if (retriedPlaybackVideoId == videoId) return
                // The shorts and activePlaybackVideoId delegates are read at callback time, so the
                // listener sees current values even though the effect was started once.
                if (shorts.none { it.id == videoId }) return
                val mediaItem = shortPlayer.currentMediaItem ?: return
                val currentPosition = shortPlayer.currentPosition.coerceAtLeast(0L)
                retriedPlaybackVideoId = videoId
                shortPlayer.setMediaSource(httpFactory.createMediaSource(mediaItem), currentPosition)
                shortPlayer.prepare()
                shortPlayer.playWhenReady = true
            }
        }
        shortPlayer.addListener(listener)
        ShortPlayerDisposable(shortPlayer, listener)
    }

    // Leaving the screen only pauses the player. Returning resumes it only if an item was already
    // loaded; otherwise the page effect below starts playback.
    LaunchedEffect(isScreenActive) {
        if (!isScreenActive) {
            shortPlayer.pause()
        } else {
            viewModel.pauseVideo()
            if (activePlaybackVideoId != null) shortPlayer.play()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Branch order matters here. The spinner shows only while loading with nothing to show. An
        // empty list that is not loading shows the retry button. Any non-empty list shows the
        // pager, even during a refresh.
        when {
            loadingShorts && shorts.isEmpty() -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = YtRed
                )
            }

            shorts.isEmpty() -> {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text("No se pudieron cargar Shorts en este momento", color = YtTextSecondary)
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(YtRed)
                            .clickable { viewModel.refreshShorts(false, resetPager = true) }
                            .padding(horizontal = 16.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Color.White
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("Reintentar", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            else -> {
                // The page count is a lambda, so the pager follows the list size as more shorts
                // are appended.
                val pagerState = rememberPagerState(pageCount = { shorts.size })
                val refreshSignal by viewModel.shortsRefreshSignal.collectAsState()

                // The value 0 is skipped, so only a signal raised after start acts. Clearing the
                // active id first lets page 0 load again even if its id matches the one that was
                // playing.
                LaunchedEffect(refreshSignal) {
                    if (refreshSignal > 0 && shorts.isNotEmpty()) {
                        activePlaybackVideoId = null
                        pagerState.scrollToPage(0)
                    }
                }

                // Reruns when the page changes, when the screen becomes active, or when the list
                // changes. Compose cancels a run still in progress when any of these keys change.
                LaunchedEffect(pagerState.currentPage, isScreenActive, shorts) {
                    // Requests more items once the user is within the last three pages. For
                    // example, with 10 items, pages 7, 8 and 9 trigger it. It is called again on
                    // each rerun while in that range.
                    if (pagerState.currentPage >= shorts.size - 3) viewModel.loadMoreShorts()
                    val current = shorts.getOrNull(pagerState.currentPage) ?: return@LaunchedEffect
                    // Stops when the screen is hidden, so nothing loads in the background. It also
                    // stops when this item is already loaded, so a list update or a return to the
                    // screen does not restart the video.
                    if (!isScreenActive || activePlaybackVideoId == current.id) return@LaunchedEffect

                    // Mostrar spinner mientras carga el nuevo vídeo.
                    shortBuffering = true

                    // Only progressiveMp4Url is read from the result. When it is null or blank,
                    // the DASH branch is used.
                    val stream = YouTubeStreamResolver.resolve(current.id, preferMuxed360 = false)
                    // The id is set only once the stream is resolved: a rerun that cancelled this
                    // run during resolution (a page change, or more shorts appended) resolves the
                    // item again instead of returning early at the check above.
                    activePlaybackVideoId = current.id
                    val progressiveUrl = stream.progressiveMp4Url
                    if (!progressiveUrl.isNullOrBlank()) {
                        // Reproducción directa de MP4 progresivo.
                        val directMediaItem = MediaItem.Builder()
                            .setUri(progressiveUrl)
                            .setMediaId(current.id)
                            .build()
                        val directSource = httpFactory.createMediaSource(directMediaItem)
                        // setMediaSource without a position starts the new item from its default
                        // position. prepare() plus playWhenReady then starts it once enough is
                        // buffered.
                        shortPlayer.setMediaSource(directSource)
                        shortPlayer.prepare()
                        shortPlayer.playWhenReady = true
                    } else {
                        // Fallback DASH cuando no hay MP4 progresivo.
                        val localMpd = "${RetrofitClient.invidiousOrigin}/api/manifest/dash/id/${current.id}?local=true"
                        // The MIME type is set explicitly because the manifest URI has no file
                        // extension that would mark it as DASH.
                        val directMediaItem = MediaItem.Builder()
                            .setUri(localMpd)
                            .setMimeType(MimeTypes.APPLICATION_MPD)
                            .setMediaId(current.id)
                            .build()
                        val directSource = dashFactory.createMediaSource(directMediaItem)
                        shortPlayer.setMediaSource(directSource)
                        shortPlayer.prepare()
                        shortPlayer.playWhenReady = true
                    }
                }

                // Every page draws its overlays, but only the current page hosts the player
                // surface, because a single shared player can render to only one surface.
                VerticalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize()
                ) { page ->
                    val item = shorts[page]
                    val isCurrent = page == pagerState.currentPage
                    // Liked and saved state are worked out by matching ids against the view model
                    // lists each time the page recomposes.
                    val isLiked = likedVideos.any { it.id == item.id }
                    val isWatchLater = watchLater.any { it.id == item.id }

                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // Taps on a neighbouring page that is partly scrolled into view
                                // are ignored, so they cannot toggle the current video.
                                if (!isCurrent) return@clickable
                                if (shortPlayer.isPlaying) shortPlayer.pause() else shortPlayer.play()
                            },
                        contentAlignment = Alignment.TopStart
                    ) {
                        // isPlaying is reported as false while the screen is inactive, even if the
                        // listener last saw the player playing.
                        if (isCurrent) {
                            TitoNativePlayerSurface(
                                player = shortPlayer,
                                isPlaying = shortPlaying && isScreenActive,
                                modifier = Modifier.fillMaxSize()
                            )
                        }

                        // A 220 dp dark gradient at the bottom keeps the white title and action
                        // labels readable over bright frames.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(220.dp)
                                .align(Alignment.BottomCenter)
                                .background(
                                    Brush.verticalGradient(
                                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))
                                    )
                                )
                        )

                        // Spinner mientras carga el vídeo actual.
                        if (isCurrent && shortBuffering) {
                            // The spinner takes precedence over the play button. The play overlay
                            // shows only when the current item is neither buffering nor playing.
                            CircularProgressIndicator(
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .size(44.dp),
                                color = YtRed
                            )
                        } else if (isCurrent && !shortPlaying) {
                            // Botón de play cuando está pausado.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .size(64.dp)
                                    .clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.55f)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Default.PlayArrow,
                                    contentDescription = "Reproducir",
                                    modifier = Modifier.size(38.dp),
                                    tint = Color.White
                                )
                            }
                        }

                        Column(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(end = 14.dp, bottom = 26.dp),
                            verticalArrangement = Arrangement.spacedBy(18.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            ShortActionButton(
                                icon = if (isLiked) Icons.Default.ThumbUp else Icons.Outlined.ThumbUp,
                                label = if (isLiked) "Te gusta" else "Me gusta",
                                tint = if (isLiked) YtRed else Color.White,
                                onClick = LikeShortAction(viewModel, item)
                            )
                            ShortActionButton(
                                icon = if (isWatchLater) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                                label = if (isWatchLater) "Guardado" else "Guardar",
                                tint = if (isWatchLater) YtRed else Color.White,
                                onClick = WatchLaterShortAction(viewModel, item, context)
                            )
                            // Sharing sends plain text, the title followed by a shorts link built
                            // from the item id, through the system chooser.
                            ShortActionButton(
                                icon = Icons.Default.Share,
                                label = "Compartir",
                                tint = Color.White,
                                onClick = {
                                    val intent = Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, "${item.title}\nhttps://www.youtube.com/shorts/${item.id}")
                                    }
                                    context.startActivity(Intent.createChooser(intent, "Compartir Short"))
                                }
                            )
                        }

                        // The text column is limited to 78% of the width so the title does not run
                        // under the action buttons on the right.
                        Column(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .fillMaxWidth(0.78f)
                                .padding(start = 16.dp, end = 0.dp, bottom = 24.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The whole avatar-and-name row is one tap target that opens the
                            // item's channel, and it is clipped to rounded corners.
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(20.dp))
                                    .clickable(onClick = OpenChannelAction(viewModel, item)),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                ChannelAvatar(item.author, item.authorAvatarUrl, 34.dp)
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    text = "@${item.author}",
                                    color = Color.White,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = item.title,
                                color = Color.White,
                                fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2
                            )
                        }
                    }
                }

                // A floating refresh pill over the pager; unlike the empty-state button it passes
                // 0L as an explicit second argument. Its label switches to the updating text while
                // loadingShorts is true.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 14.dp, end = 14.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.Black.copy(alpha = 0.52f))
                        .clickable { viewModel.refreshShorts(false, 0L, true) }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "Cargar nuevos Shorts",
                        modifier = Modifier.size(16.dp),
                        tint = Color.White
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        text = if (loadingShorts) "Actualizando..." else "Nuevos",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

    }
}

/**
 * Draws a round icon with a label under it and no ripple. The label also serves as the icon's
 * content description.
 */
@Composable
private fun ShortActionButton(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.42f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(26.dp), tint = tint)
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * One browser-style user agent shared by both HTTP data source factories, so the progressive and
 * DASH requests identify the same way.
 */
private const val SHORTS_USER_AGENT = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
