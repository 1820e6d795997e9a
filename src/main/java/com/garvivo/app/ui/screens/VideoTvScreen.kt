/*
 * Draws a large-screen video browser made of a left navigation rail and a main content column, fed
 * entirely by flows that `VideoViewModel` exposes and that are collected as Compose state. The
 * rail's selected entry, `currentNav`, decides which collected list fills the grid and, through a
 * `LaunchedEffect`, which feed gets loaded. Focus entering the rail widens it and reveals its
 * labels. Account controls and the account dialog appear only while the subscription manager
 * reports an authenticated session. Tapping a `TvVideoGridCard` starts playback with history
 * resume, and the mini player slides in below the grid while playback is minimized.
 */
package com.garvivo.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.garvivo.app.R
import com.garvivo.app.GarviVoApplication
import com.garvivo.app.auth.TitoAccountStatusDialog
import com.garvivo.app.auth.TitoAuthState
import com.garvivo.app.data.model.VideoCategories
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.components.ChannelAvatar
import com.garvivo.app.ui.theme.TitoCyan
import com.garvivo.app.ui.theme.YtBackground
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtSurfaceElevated
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary
import com.garvivo.app.ui.util.tvFocusable
import com.garvivo.app.ui.viewmodel.VideoViewModel

/**
 * The search callback is invoked from both the rail's SEARCH entry and the header search pill, so
 * both paths leave this screen the same way; everything else goes through `viewModel`.
 */
@Composable
fun VideoTvScreen(
    viewModel: VideoViewModel,
    onOpenSearch: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each `collectAsState` subscribes for the lifetime of this composable, so an emission on any
    // of these flows recomposes the screen and may change which list `displayVideos` resolves to.
    val homeVideos by viewModel.homeVideos.collectAsState()
    val shortsVideos by viewModel.shortsVideos.collectAsState()
    val subscriptionsFeed by viewModel.subscriptionsFeed.collectAsState()
    val historyVideos by viewModel.historyVideos.collectAsState()
    val likedVideos by viewModel.likedVideos.collectAsState()
    val downloadedVideos by viewModel.downloadedVideos.collectAsState()
    val watchLaterVideos by viewModel.watchLaterVideos.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val isLoadingHome by viewModel.isLoadingHome.collectAsState()
    val playerState by viewModel.playerState.collectAsState()
    val castState by viewModel.castState.collectAsState()

    // The manager is read from the application singleton rather than passed in, so its `authState`
    // is the only auth input this screen sees.
    val subscriptionManager = GarviVoApplication.instance.subscriptionManager
    val authState by subscriptionManager.authState.collectAsState()
    // `session` is non-null only for `TitoAuthState.Authenticated`. Every account control checks
    // it, so a signed-out user sees no profile pill, and an ACCOUNT click simply does nothing.
    val session = (authState as? TitoAuthState.Authenticated)?.session

    // `remember` keeps the flag across recompositions but not across a recreated composition. The
    // flag is cleared only by `onDismiss`, so if the session drops while it is true, the dialog
    // hides and shows again once a session returns.
    var showAccountDialog by remember { mutableStateOf(false) }

    // Both conditions are required: the dialog needs a non-null `session`, which the smart cast on
    // this local `val` provides.
    if (showAccountDialog && session != null) {
        TitoAccountStatusDialog(
            appName = "VideosMix",
            session = session,
            onDismiss = { showAccountDialog = false },
            onVerifyNow = { subscriptionManager.verifyNow() },
            onLogout = { subscriptionManager.logout() }
        )
    }

    // Keep track of selected navigation in TV side rail
    var currentNav by remember { mutableStateOf(VideoTvNavMenu.HOME) }
    // Set by `onFocusChanged` on the rail column. It drives both the animated rail width and
    // whether the logo name, menu labels and footer text are composed at all.
    var isRailFocused by remember { mutableStateOf(false) }

    // Handle dynamic screen changes for non-inline items
    LaunchedEffect(currentNav) {
        // The effect restarts only when `currentNav` actually changes. Reselecting TRENDING while
        // already on it does not reload, but HOME → TRENDING → HOME → TRENDING calls `loadShorts`
        // twice. HOME and LIBRARY need no call because their lists are already being collected.
        when (currentNav) {
            VideoTvNavMenu.TRENDING -> viewModel.loadShorts()
            VideoTvNavMenu.SUBSCRIPTIONS -> viewModel.loadSubscriptionsFeed()
            VideoTvNavMenu.SEARCH -> onOpenSearch()
            // Resetting to HOME after opening the dialog changes the key again, which restarts the
            // effect with HOME, a no-op branch.
            VideoTvNavMenu.ACCOUNT -> {
                if (session != null) {
                    showAccountDialog = true
                }
                currentNav = VideoTvNavMenu.HOME
            }
            else -> {}
        }
    }

    // Expand/collapse side rail width dynamically (195.dp open / 68.dp collapsed)
    val railWidth by animateDpAsState(
        targetValue = if (isRailFocused) 195.dp else 68.dp,
        label = "videoRailWidth"
    )

    // Secondary feeds fall back to `homeVideos` when empty, so the grid keeps showing something
    // while a feed loads or if it returns nothing. For example, right after switching to
    // SUBSCRIPTIONS with an empty feed, the home list is shown under the subscriptions title.
    val displayVideos = when (currentNav) {
        VideoTvNavMenu.HOME -> homeVideos
        VideoTvNavMenu.TRENDING -> shortsVideos.ifEmpty { homeVideos }
        VideoTvNavMenu.SUBSCRIPTIONS -> subscriptionsFeed.ifEmpty { homeVideos }
        VideoTvNavMenu.LIBRARY -> {
            // Concatenation order sets priority: downloaded, then liked, watch later, history.
            // `distinctBy` keeps the first occurrence, so a video that is both downloaded and in
            // history appears once, at its downloaded position.
            val combined = (downloadedVideos + likedVideos + watchLaterVideos + historyVideos).distinctBy { it.id }
            combined.ifEmpty { homeVideos }
        }
        VideoTvNavMenu.SEARCH -> homeVideos
        VideoTvNavMenu.ACCOUNT -> homeVideos
    }

    // Either a connected TV or an active web cast counts as casting; the header cast icon and its
    // tint both follow this single flag.
    val castActive = castState.connectedTv != null || castState.isWebCastActive

    // System-bar insets are applied to the outer row, so both the rail and the content stay clear
    // of the status and navigation bars.
    Row(
        modifier = modifier
            .fillMaxSize()
            .background(YtBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Left Side Navigation Rail
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(railWidth)
                .background(Color(0xFF0F0F14))
                .padding(horizontal = 8.dp, vertical = 18.dp)
                .onFocusChanged { isRailFocused = it.hasFocus },
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // This inner column keeps the logo and menu stacked at the top, while the outer
            // column's `SpaceBetween` pushes the footer text to the bottom of the rail.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Brand Logo / Header
                Row(
                    modifier = Modifier.padding(start = 6.dp, bottom = 28.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // At 68dp collapsed width minus 16dp of horizontal padding, 52dp remain,
                    // enough for this 38dp logo plus its 6dp start padding.
                    Image(
                        painter = painterResource(id = R.drawable.app_logo),
                        contentDescription = "VideosMix",
                        modifier = Modifier
                            .size(38.dp)
                            .clip(RoundedCornerShape(8.dp))
                    )
                    // `hasFocus` on the rail is true when any descendant holds focus, so moving
                    // the D-pad onto any menu row expands the rail and shows this name.
                    if (isRailFocused) {
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "VideosMix",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1
                        )
                    }
                }

                // Navigation Menu Items
                VideoTvNavMenu.values().forEach { menu ->
                    val selected = currentNav == menu
                    // One row per `VideoTvNavMenu` value, in declaration order. The highlight
                    // background marks `currentNav`, independent of where focus currently is.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 5.dp)
                            .tvFocusable(
                                focusBorderColor = Color.White,
                                focusedScale = 1.06f,
                                cornerRadius = 8.dp,
                                onClick = {
                                    when (menu) {
                                        // SEARCH and ACCOUNT act immediately and never become
                                        // `currentNav` from a click. The other entries change
                                        // `currentNav`, which both restarts the loading effect and
                                        // switches `displayVideos`.
                                        VideoTvNavMenu.SEARCH -> onOpenSearch()
                                        VideoTvNavMenu.ACCOUNT -> {
                                            if (session != null) {
                                                showAccountDialog = true
                                            }
                                        }
                                        else -> {
                                            // Assigning the value that is already selected
                                            // triggers neither a reload nor any change in content.
                                            currentNav = menu
                                        }
                                    }
                                }
                            )
                            .background(
                                if (selected) Color.White.copy(alpha = 0.22f) else Color.Transparent,
                                RoundedCornerShape(8.dp)
                            )
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // When the rail is collapsed, the icon tint alone shows the selection,
                        // because the label is not composed.
                        Icon(
                            imageVector = menu.icon,
                            contentDescription = menu.title,
                            modifier = Modifier.size(24.dp),
                            tint = if (selected) Color.White else YtTextSecondary
                        )
                        // Collapsed, the row holds only a 24dp icon plus 10dp padding on each
                        // side, 44dp, which fits the 52dp inner rail width.
                        if (isRailFocused) {
                            Spacer(Modifier.width(12.dp))
                            Text(
                                menu.title,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                maxLines = 1
                            )
                        }
                    }
                }
            }

            // Details section
            if (isRailFocused) {
                // Only composed while the rail is expanded, so it never crowds the 68dp collapsed
                // rail.
                Text(
                    "Smart TV / Car Display",
                    modifier = Modifier.padding(start = 6.dp),
                    color = YtTextSecondary.copy(alpha = 0.5f),
                    fontSize = 10.sp
                )
            }
        }

        // Main Content Grid Column
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header Title
            val title = when (currentNav) {
                // The title follows `currentNav` even when the grid is showing the home fallback.
                // SEARCH and ACCOUNT fall to the `else` branch.
                VideoTvNavMenu.HOME -> "Explorar Videos"
                VideoTvNavMenu.TRENDING -> "Tendencias & Shorts Populares"
                VideoTvNavMenu.SUBSCRIPTIONS -> "Tus Canales y Suscripciones"
                VideoTvNavMenu.LIBRARY -> "Tu Biblioteca (Videos Guardados y Favoritos)"
                else -> "VideosMix"
            }

            // `SpaceBetween` keeps the title on the left and the action group on the right,
            // whatever the title's length.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    color = YtTextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // The search, cast and optional profile controls are spaced 10dp apart. The
                // profile pill simply drops out when there is no session.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Behaves exactly like the rail's SEARCH entry: it calls `onOpenSearch`
                    // directly and leaves `currentNav` untouched.
                    Row(
                        modifier = Modifier
                            .tvFocusable(
                                focusBorderColor = Color.White,
                                focusedScale = 1.06f,
                                cornerRadius = 18.dp,
                                onClick = onOpenSearch
                            )
                            .clip(RoundedCornerShape(18.dp))
                            .background(YtSurfaceElevated)
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Search,
                            contentDescription = "Buscar videos",
                            modifier = Modifier.size(18.dp),
                            tint = Color.White
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "Buscar",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }

                    // Opening the cast sheet is delegated to the view model. This button only
                    // reflects `castActive` through its icon and tint.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .tvFocusable(
                                focusBorderColor = Color.White,
                                focusedScale = 1.12f,
                                cornerRadius = 18.dp,
                                onClick = { viewModel.openCastSheet() }
                            )
                            .clip(CircleShape)
                            .background(YtSurfaceElevated),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (castActive) Icons.Filled.CastConnected else Icons.Filled.Cast,
                            contentDescription = "Transmitir a TV",
                            modifier = Modifier.size(20.dp),
                            tint = if (castActive) TitoCyan else Color.White
                        )
                    }

                    // `session` is a local `val`, so the null check smart-casts it and gives
                    // direct access to `username` and `isExpiringSoon` inside.
                    if (session != null) {
                        Row(
                            modifier = Modifier
                                .tvFocusable(
                                    focusBorderColor = Color.White,
                                    focusedScale = 1.06f,
                                    cornerRadius = 18.dp,
                                    onClick = { showAccountDialog = true }
                                )
                                .clip(RoundedCornerShape(18.dp))
                                .background(YtSurfaceElevated)
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Amber when the session is expiring soon and cyan otherwise, so the
                            // pill's tint is the only on-screen expiry hint outside the dialog.
                            Icon(
                                imageVector = Icons.Filled.AccountCircle,
                                contentDescription = "Perfil de usuario",
                                modifier = Modifier.size(18.dp),
                                tint = if (session.isExpiringSoon) Color(0xFFFFB020) else Color(0xFF00E5FF)
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = session.username,
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }

            // Category Chips exclusively for Home
            if (currentNav == VideoTvNavMenu.HOME) {
                // Category chips are composed only on HOME, because `selectCategory` affects the
                // home feed that the other tabs fall back to but do not show directly.
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Lazy list keys must be unique and stable, and duplicates throw at runtime.
                    // The prefix keeps chip keys apart, and chips are keyed by their ids.
                    items(
                        VideoCategories.homeChips,
                        key = { chip -> "chip-${chip.id}" }
                    ) { chip ->
                        // Selection is matched by id, as in the phone's category row.
                        TitoCategoryChip(
                            name = chip.label,
                            selected = selectedCategory.id == chip.id,
                            onClick = SelectCategoryAction(viewModel, chip)
                        )
                    }
                }
            }

            // Data Loading status
            if (isLoadingHome && displayVideos.isEmpty()) {
                // The spinner appears only when loading with nothing to show. If any list,
                // including a fallback, already has items, the grid stays visible during a reload.
                // Like the grid, it takes only the height left, so the mini player below keeps its.
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = YtRed)
                }
            } else if (displayVideos.isEmpty()) {
                // Reached when not loading and the chosen list, after its home fallback, is still
                // empty.
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "No se encontraron videos disponibles.",
                        color = YtTextSecondary,
                        fontSize = 15.sp
                    )
                }
            } else {
                // Main Adaptive Video Grid
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 250.dp),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The key combines id and `directVideoUrl`, so a list containing the same pair twice
                    // would throw. The adaptive grid fits as many columns of at least 250dp as the
                    // width allows with 16dp gaps: about 1200dp gives (1200+16)/(250+16) ≈ 4.6, so
                    // 4 columns. Playback resumes from history, as `playVideo` always does.
                    items(
                        displayVideos,
                        key = { item -> "${item.id}-${item.directVideoUrl}" }
                    ) { item ->
                        TvVideoGridCard(
                            video = item,
                            onClick = { viewModel.playVideo(item) }
                        )
                    }
                }
            }

            // Floating Video Player Mini Player (if visible while browsing)
            AnimatedVisibility(
                visible = playerState.currentVideo != null && playerState.isMinimized,
                enter = expandVertically(expandFrom = Alignment.Bottom) + fadeIn(),
                exit = shrinkVertically(shrinkTowards = Alignment.Bottom) + fadeOut()
            ) {
                // Shown only while a video is loaded and minimized. The grid above has
                // `weight(1f)`, so it shrinks to make room instead of being covered.
                FloatingVideoMiniPlayer(
                    viewModel = viewModel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 6.dp)
                )
            }
        }
    }
}

/**
 * Draws one focusable card with a 16:9 thumbnail, a duration badge and a details row. All
 * interaction is passed in through `onClick`.
 */
@Composable
internal fun TvVideoGridCard(
    video: VideoItem,
    onClick: () -> Unit
) {
    // The whole card is one focus target scaled by 1.1 when focused, so the D-pad moves card to
    // card, not to inner elements.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusable(
                focusBorderColor = Color.White,
                focusedScale = 1.1f,
                cornerRadius = 10.dp,
                onClick = onClick
            )
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF16161D))
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Thumbnail
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .background(Color(0xFF22222E))
        ) {
            // `Crop` fills the 16:9 box whatever the source ratio. The dark background shows until
            // the image loads, or if it never does.
            AsyncImage(
                model = video.thumbnailUrl,
                contentDescription = video.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The badge is skipped when `formattedDuration()` yields a blank string, so items
            // without a usable duration show a bare thumbnail.
            val dur = video.formattedDuration()
            if (dur.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .background(Color.Black.copy(alpha = 0.85f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = dur,
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Details
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The author name is passed along with the avatar URL, so `ChannelAvatar` has both to
            // work with.
            ChannelAvatar(
                channelName = video.author,
                avatarUrl = video.authorAvatarUrl,
                size = 34.dp
            )
            // `weight(1f)` gives the text all width left after the 34dp avatar and 10dp gap, which
            // is what the ellipsis limits below measure against.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Two lines at 17sp line height keep card heights uniform in each grid row, with
                // longer titles ellipsized.
                Text(
                    text = video.title,
                    color = YtTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 17.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(3.dp))
                // Author and formatted view count share one line and are truncated together when
                // the card is narrow.
                Text(
                    text = "${video.author} • ${video.formattedViews()}",
                    color = YtTextSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
