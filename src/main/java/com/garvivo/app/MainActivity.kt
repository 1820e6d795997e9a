/*
 * Hosts the app's single Compose screen and shows it only after the subscription manager reports
 * Authenticated; until then only the auth gate is shown. Once authenticated, the main app receives
 * any text shared into the activity and the current picture-in-picture flag. Both values are
 * Compose state fields on the activity, so writes from intents or PiP callbacks recompose the UI.
 * Media keys and the user-leave, stop and destroy events go to the application-wide video player
 * manager. TV devices pause or close the player instead of entering PiP.
 */
package com.garvivo.app

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.garvivo.app.auth.TitoAuthGateScreen
import com.garvivo.app.auth.TitoAuthState
import com.garvivo.app.ui.theme.GarviVoTheme
import com.garvivo.app.ui.util.DeviceDetector
import com.garvivo.app.ui.util.DeviceFormFactor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.Manifest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.OfflinePin
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Subscriptions
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Subscriptions
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvivo.app.auth.TitoAccountStatusButton
import com.garvivo.app.auth.TitoAccountStatusDialog
import com.garvivo.app.auth.TitoClientSession
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.components.CastDialogSheet
import com.garvivo.app.ui.components.ChannelProfileScreen
import com.garvivo.app.ui.components.SearchOverlay
import com.garvivo.app.ui.components.VideoActionBottomSheet
import com.garvivo.app.ui.components.TitoNativePlayerSurface
import com.garvivo.app.ui.screens.HomeScreen
import com.garvivo.app.ui.screens.LibraryScreen
import com.garvivo.app.ui.screens.ShortsScreen
import com.garvivo.app.ui.screens.SubscriptionsScreen
import com.garvivo.app.ui.screens.VideoTvScreen
import com.garvivo.app.ui.screens.WatchVideoOverlay
import com.garvivo.app.ui.theme.YtBackground
import com.garvivo.app.ui.theme.YtBlueAccent
import com.garvivo.app.ui.theme.YtDivider
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtSurface
import com.garvivo.app.ui.theme.YtSurfaceElevated
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary
import com.garvivo.app.ui.theme.TitoCyan
import com.garvivo.app.ui.theme.TitoPurple
import com.garvivo.app.ui.viewmodel.VideoViewModel

class MainActivity : FragmentActivity() {
    /**
     * Holds the last non-blank text from a send or view intent until the main app calls its
     * handled callback, which resets it to null; blank input never overwrites a pending value.
     */
    var pendingSharedYouTubeText by mutableStateOf<String?>(null)
    /**
     * The private setter means only the PiP callback changes this flag.
     */
    var isPipMode by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Habilitar Edge-to-Edge
        enableEdgeToEdge()

        // Cast context binding runs on the IO dispatcher, and runCatching swallows any exception,
        // so a cast failure cannot stop startup.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                GarviVoApplication.getInstance().castManager.bindActivityCastContext(this@MainActivity)
            }
        }

        // Reads the launch intent before setContent, so the first composition already sees any
        // shared text.
        extractSharedYouTubeText(intent)

        setContent {
            GarviVoTheme {
                val titoApp = GarviVoApplication.getInstance()
                val subscriptionManager = titoApp.subscriptionManager
                val subscriptionAuthState by subscriptionManager.authState.collectAsState()
                val subscriptionBusy by subscriptionManager.isBusy.collectAsState()
                val lifecycleOwner = LocalLifecycleOwner.current

                // Revalidar la suscripción cada vez que la app vuelve a primer plano
                DisposableEffect(lifecycleOwner) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            subscriptionManager.onAppResumed()
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose {
                        lifecycleOwner.lifecycle.removeObserver(observer)
                    }
                }

                // Any state other than Authenticated shows the gate, and pending shared text stays
                // stored until authentication succeeds.
                if (subscriptionAuthState is TitoAuthState.Authenticated) {
                    GarviVoApp(
                        sharedYouTubeText = pendingSharedYouTubeText,
                        onConsumedSharedText = { pendingSharedYouTubeText = null },
                        isPipMode = isPipMode
                    )
                } else {
                    TitoAuthGateScreen(
                        appName = "VideosMix",
                        tagline = "Videos HD, Shorts y Smart TV",
                        authState = subscriptionAuthState,
                        isBusy = subscriptionBusy,
                        onLogin = subscriptionManager::login,
                        onRetryVerify = subscriptionManager::verifyNow,
                        onSwitchAccount = subscriptionManager::logout
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the original launch
        // one.
        setIntent(intent)
        extractSharedYouTubeText(intent)
    }

    private fun extractSharedYouTubeText(intent: Intent?) {
        // Send intents carry text in EXTRA_TEXT and view intents carry a URI in dataString; any
        // other action yields null.
        val sharedText = when (intent?.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            Intent.ACTION_VIEW -> intent.dataString
            else -> null
        }

        if (!sharedText.isNullOrBlank()) {
            pendingSharedYouTubeText = sharedText
        }
    }

    /**
     * Intercepta las teclas de medios (play/pause físico de los auriculares/teclado Bluetooth)
     * y controla el reproductor directamente.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled; key-up events for these codes fall through to the
        // default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val vpManager = GarviVoApplication.getInstance().videoPlayerManager
            when (event.keyCode) {
                // Space goes to the view hierarchy first, so a focused text field types it; a
                // space that nothing there takes counts as a play/pause key.
                KeyEvent.KEYCODE_HEADSETHOOK,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_SPACE -> {
                    if (event.keyCode != KeyEvent.KEYCODE_SPACE || !super.dispatchKeyEvent(event)) {
                        vpManager.togglePlayPause()
                    }
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    // Play and pause keys act only when they would change the state, so pressing
                    // play while already playing does not toggle back to paused; the event is
                    // consumed either way.
                    if (!vpManager.state.value.isPlaying) vpManager.togglePlayPause()
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    if (vpManager.state.value.isPlaying) vpManager.pause()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Writing the state field recomposes GarviVoApp with the new isInPipMode value.
        isPipMode = isInPictureInPictureMode
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val player = GarviVoApplication.getInstance().videoPlayerManager
        val state = player.state.value

        // A video context means a current video that is playing or not minimized. For example, a
        // minimized paused video does not trigger PiP, but a minimized playing one does.
        val isTv = DeviceDetector.detect(this) == DeviceFormFactor.TV
        val hasVideoContext = state.currentVideo != null &&
            (state.isPlaying || !state.isMinimized)

        // PictureInPictureParams needs API 26 (O). The feature check skips devices without PiP,
        // and runCatching absorbs an exception thrown while entering PiP.
        if (!isTv && hasVideoContext && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val hasPipFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
            if (hasPipFeature) {
                runCatching {
                    val pipParams = PictureInPictureParams.Builder()
                        .setAspectRatio(Rational(16, 9))
                        .build()
                    enterPictureInPictureMode(pipParams)
                }
            }
        }
    }

    /**
     * On non-TV devices, playback keeps going when the activity stops, which lets it continue in
     * PiP.
     */
    override fun onStop() {
        super.onStop()
        // En TV se pausa la reproducción cuando la Activity pasa a segundo plano.
        if (DeviceDetector.detect(this@MainActivity) == DeviceFormFactor.TV) {
            GarviVoApplication.getInstance().videoPlayerManager.pause()
        }
    }

    /**
     * On non-TV devices, destroying the activity leaves the application-wide player open.
     */
    override fun onDestroy() {
        super.onDestroy()
        // En TV se cierra el reproductor al destruir la Activity.
        if (DeviceDetector.detect(this@MainActivity) == DeviceFormFactor.TV) {
            GarviVoApplication.getInstance().videoPlayerManager.closePlayer()
        }
    }
}

/*
 * Builds the app's root Compose screen. GarviVoApp collects the VideoViewModel's state flows and
 * picks one of three layouts: a bare picture-in-picture player, a TV/car layout, or a phone
 * Scaffold with a top bar, a tab row and a mini player. Local UI state lives in remembered
 * variables here: the current tab, the library section, the video whose action sheet is open and
 * the download waiting to be deleted. Child screens change that state only through callbacks such
 * as onVideoActionsClick. The search, channel, expanded-watch and cast overlays are drawn after
 * the main content in one Box, so each later one paints over the earlier ones.
 */
/**
 * Root composable. sharedYouTubeText is handed to the ViewModel once and then reported back
 * through onConsumedSharedText. When isPipMode is true and a video is loaded, only the player
 * surface is drawn. The default videoViewModel comes from viewModel(), so it is scoped to the
 * hosting ViewModelStoreOwner rather than to this composition.
 */
@Composable
fun GarviVoApp(
    sharedYouTubeText: String? = null,
    onConsumedSharedText: () -> Unit = {},
    isPipMode: Boolean = false,
    videoViewModel: VideoViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Keyed on the text itself, so the effect runs again whenever a different shared text arrives.
    // A null or blank value does nothing, and the consume callback is skipped for it. A valid
    // value starts playback and then calls onConsumedSharedText.
    LaunchedEffect(sharedYouTubeText) {
        if (!sharedYouTubeText.isNullOrBlank()) {
            videoViewModel.playSharedYouTubeUrl(sharedYouTubeText)
            onConsumedSharedText()
        }
    }
    // Each flow is collected separately, so any change in any of them recomposes this function.
    // Every value below is derived from these snapshots.
    val playerState by videoViewModel.playerState.collectAsState()
    val castState by videoViewModel.castState.collectAsState()
    val isCastSheetVisible by videoViewModel.isCastSheetVisible.collectAsState()
    val isSearchOpen by videoViewModel.isSearchOpen.collectAsState()
    val openedChannel by videoViewModel.openedChannel.collectAsState()
    val isLoadingChannel by videoViewModel.isLoadingChannel.collectAsState()
    val likedVideos by videoViewModel.likedVideos.collectAsState()
    val watchLaterVideos by videoViewModel.watchLaterVideos.collectAsState()
    val downloadedVideos by videoViewModel.downloadedVideos.collectAsState()
    val downloadProgress by videoViewModel.downloadProgress.collectAsState()

    // These values are held with plain remember, so they survive recomposition but start again
    // from their defaults (Home tab, section 0, nothing open) if this composable leaves and
    // re-enters the composition.
    val currentTabState = remember { mutableStateOf(VideoTab.HOME) }
    var currentTab by currentTabState
    // Passed to LibraryScreen as its starting section. Every path in this file that switches to
    // Library sets it to 0 first.
    var libraryInitialSection by remember { mutableIntStateOf(0) }
    var libraryResetCount by remember { mutableIntStateOf(0) }
    // While this is non-null, VideoActionBottomSheet is shown for that item. It is set by the
    // onVideoActionsClick callbacks passed to every screen and overlay, and cleared by the sheet's
    // onDismiss.
    var actionSheetVideo by remember { mutableStateOf<VideoItem?>(null) }
    // While this is non-null, the delete-confirmation dialog is shown. It is set only from the
    // action sheet's download button, when the item is already downloaded.
    var deleteDownloadTarget by remember { mutableStateOf<VideoItem?>(null) }
    // The ID set is rebuilt only when the downloadedVideos list changes. It gives the sheet and
    // the screens fast membership checks instead of a scan of the list for every item.
    val downloadedIds = remember(downloadedVideos) { downloadedVideos.map { it.id }.toSet() }
    // The two flags are mutually exclusive. Both require a current video, and isMinimized decides
    // which one applies. With no video loaded, both are false and neither the watch overlay nor
    // the mini player appears.
    val showExpandedWatch = playerState.currentVideo != null && playerState.isMinimized.not()
    val showMiniPlayer = playerState.currentVideo != null && playerState.isMinimized

    // The result callback is empty, so the app carries on the same way whether the user grants or
    // denies the permission.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { }

    // Keyed on Unit, so this runs once each time the composable enters the composition. Before API
    // 33 the notification permission is not a runtime permission, so the request is skipped. On
    // API 33 and later it is requested only while not yet granted.
    LaunchedEffect(Unit) {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Confirming deletes the download, shows a toast and clears the target. Cancel and a tap
    // outside only clear the target, so in every case the dialog closes by setting
    // deleteDownloadTarget back to null.
    deleteDownloadTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteDownloadTarget = null },
            containerColor = YtSurfaceElevated,
            confirmButton = {
                Button(
                    onClick = {
                        videoViewModel.deleteDownload(target.id)
                        Toast.makeText(
                            context,
                            "Descarga eliminada",
                            Toast.LENGTH_SHORT,
                        ).show()
                        deleteDownloadTarget = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = YtRed),
                    content = deleteButtonLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { deleteDownloadTarget = null }, content = cancelButtonLabel)
            },
            title = deleteDownloadTitle,
            text = {
                Text(
                    "\"${target.title}\" se borrará del almacenamiento sin conexión.",
                    color = YtTextSecondary,
                )
            },
        )
    }

    // The liked and watch-later flags are found by scanning those lists by ID on each
    // recomposition. isDownloading is true only while downloadProgress has an entry for the item,
    // and that entry's value is also passed as the progress.
    actionSheetVideo?.let { item ->
        VideoActionBottomSheet(
            video = item,
            isLiked = likedVideos.any { it.id == item.id },
            isWatchLater = watchLaterVideos.any { it.id == item.id },
            isDownloaded = item.id in downloadedIds,
            isDownloading = item.id in downloadProgress,
            downloadProgress = downloadProgress[item.id],
            onDismiss = { actionSheetVideo = null },
            onPlay = { videoViewModel.playVideo(item) },
            onWatchLaterClick = {
                val saved = videoViewModel.toggleWatchLater(item)
                Toast.makeText(
                    context,
                    if (saved) "Guardado en Ver más tarde" else "Quitado de Ver más tarde",
                    Toast.LENGTH_SHORT,
                ).show()
            },
            onLikeClick = { videoViewModel.toggleLike(item) },
            onDownloadClick = {
                when {
                    // The order of the branches matters. An item that is already downloaded opens
                    // the delete confirmation instead of being deleted at once. An item that is
                    // neither downloaded nor in progress starts downloading. An item still
                    // downloading matches no branch, so a second tap does nothing.
                    item.id in downloadedIds -> deleteDownloadTarget = item
                    item.id !in downloadProgress -> {
                        videoViewModel.downloadVideo(item)
                        Toast.makeText(
                            context,
                            "Descargando video para ver sin internet...",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            },
            onAuthorClick = {
                videoViewModel.openChannel(item.authorId, item.author, item.authorAvatarUrl)
            },
        )
    }

    // Detection runs again only when the Configuration object changes, for example on rotation or
    // a screen-size change. Other recompositions reuse the stored form factor.
    val configuration = LocalConfiguration.current
    val deviceType = remember(configuration) {
        DeviceDetector.detect(context)
    }
    // Picture-in-Picture: solo el reproductor (sin la barra superior).
    if (isPipMode && playerState.currentVideo != null) {
        // The early return skips everything below, including the tab row, the overlays and the
        // cast sheet. The dialog and action sheet above are composed before this check and are
        // still included.
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            TitoNativePlayerSurface(
                player = videoViewModel.playerManager.player,
                isPlaying = false,
                modifier = Modifier.fillMaxSize(),
            )
        }
        return
    }
    // One Box holds the main layout and all the overlays, and children are painted in the order
    // they are written. So the cast sheet, drawn last, appears above the watch overlay, which
    // appears above the channel screen and the search overlay.
    Box(modifier = Modifier.fillMaxSize().background(YtBackground)) {
        // TV and CAR_OR_TABLET devices get VideoTvScreen, which receives only the ViewModel and
        // the search callback. The tab state, top bar, mini player and lifecycle prefetch set up
        // in the phone branch are not used for those devices.
        if (
            deviceType == DeviceFormFactor.TV ||
            deviceType == DeviceFormFactor.CAR_OR_TABLET
        ) {
            VideoTvScreen(
                viewModel = videoViewModel,
                onOpenSearch = videoViewModel::openSearch,
            )
        } else {
        Scaffold(
            topBar = {
                val subscriptionManager = GarviVoApplication.instance.subscriptionManager
                val authState by subscriptionManager.authState.collectAsState()
                val session = (authState as? TitoAuthState.Authenticated)?.session
                var showAccountDialog by remember { mutableStateOf(false) }
                if (showAccountDialog && session != null) {
                    TitoAccountStatusDialog(
                        appName = "VideosMix",
                        session = session,
                        onDismiss = { showAccountDialog = false },
                        onLogout = { subscriptionManager.logout() },
                        onVerifyNow = { subscriptionManager.verifyNow() },
                    )
                }

                if (currentTab != VideoTab.SHORTS &&
                    !isSearchOpen &&
                    openedChannel == null
                ) {
                    // The connected icon shows when either a TV connection or a web cast is
                    // active. Both come from the same castState snapshot.
                    val isCasting = castState.connectedTv != null || castState.isWebCastActive
                    YouTubeTopBar(
                        downloadedCount = downloadedVideos.size,
                        isCasting = isCasting,
                        onCastClick = videoViewModel::openCastSheet,
                        onSearchClick = {
                            videoViewModel.openSearch()
                        },
                        onDownloadsClick = {
                            libraryInitialSection = 0
                            libraryResetCount++
                            currentTab = VideoTab.LIBRARY
                        },
                        accountSession = session,
                        onAccountClick = { showAccountDialog = true },
                    )
                }
            },
            bottomBar = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(YtBackground)
                        .navigationBarsPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The mini player sits above the divider and tab row in the bottom bar, so
                    // when it shows, the bottom bar grows taller and the Scaffold's innerPadding
                    // grows with it.
                    AnimatedVisibility(
                        visible = showMiniPlayer,
                        enter = expandVertically(expandFrom = Alignment.Bottom) + fadeIn(),
                        exit = shrinkVertically(shrinkTowards = Alignment.Bottom) + fadeOut(),
                    ) {
                        MiniPlayer(videoViewModel = videoViewModel)
                    }
                    HorizontalDivider(thickness = 0.8.dp, color = YtDivider)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(YtSurface)
                            .padding(horizontal = 4.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The declaration order of VideoTab.entries sets the left-to-right order
                        // of the tabs. Each cell has weight 1f, so with five entries each tab
                        // takes one fifth of the row.
                        VideoTab.entries.forEach { tab ->
                            val selected = currentTab == tab
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .clickable {
                                        // Search is an overlay over the current tab, not a tab.
                                        if (tab == VideoTab.SEARCH) videoViewModel.openSearch() else currentTab = tab
                                    }
                                    .padding(vertical = 4.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                            ) {
                                // Only the selected tab gets a translucent pill behind its icon.
                                // Unselected tabs use a transparent background, so every cell
                                // keeps the same size.
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(
                                            if (selected) {
                                                TitoPurple.copy(alpha = 0.22f)
                                            } else {
                                                Color.Transparent
                                            },
                                        )
                                        .padding(horizontal = 14.dp, vertical = 3.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        imageVector = if (selected) tab.selectedIcon else tab.unselectedIcon,
                                        contentDescription = tab.title,
                                        modifier = Modifier.size(22.dp),
                                        tint = if (selected) TitoCyan else YtTextSecondary,
                                    )
                                }
                                Spacer(modifier = Modifier.height(2.dp))
                                Text(
                                    text = tab.title,
                                    color = if (selected) YtTextPrimary else YtTextSecondary,
                                    fontSize = 10.sp,
                                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            },
            containerColor = YtBackground,
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
            ) {
                val lifecycleOwner = LocalLifecycleOwner.current
                // When an observer is added, Lifecycle replays the events needed to reach the
                // current state. So this ON_CREATE branch also fires as soon as the effect
                // registers, not only on a fresh activity creation. The observer is removed on
                // dispose, and it is registered again if the lifecycle owner changes.
                DisposableEffect(lifecycleOwner) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_CREATE) {
                            videoViewModel.prefetchLibraryOnAppOpen()
                            videoViewModel.loadSubscriptionsFeed()
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                }
                // Each return to the foreground lets the view model refresh stale feeds.
                DisposableEffect(lifecycleOwner, effect = ResumeObserverEffect(lifecycleOwner, videoViewModel))
                // Runs again on every tab change. Home prefetches library and channel details,
                // Library and Subscriptions prefetch channel details only, and the other tabs
                // prefetch nothing. When the first tab is Home, both this effect and the lifecycle
                // observer call the prefetch methods.
                LaunchedEffect(currentTab) {
                    // Entering Shorts refreshes them when stale.
                    with(ShortsTabEntry(videoViewModel, currentTabState)) { invoke() }
                    // Prefetch data for the other tabs
                    when (currentTab) {
                        VideoTab.HOME -> {
                            videoViewModel.prefetchLibraryOnAppOpen()
                            videoViewModel.loadSubscriptionsFeed()
                        }
                        VideoTab.LIBRARY, VideoTab.SUBSCRIPTIONS -> {
                            videoViewModel.loadSubscriptionsFeed()
                        }
                        else -> Unit
                    }
                }
                // The same 16 dp padding is passed positionally, as the third argument, to Home,
                // Subscriptions and Library.
                val tabContentPadding = 16.dp
                when (currentTab) {
                    VideoTab.HOME -> HomeScreen(
                        viewModel = videoViewModel,
                        downloadedIds = downloadedIds,
                        tabContentPadding,
                        onMoreClick = { actionSheetVideo = it },
                        onNavigateToLibrary = {
                            libraryInitialSection = 0
                            currentTab = VideoTab.LIBRARY
                        },
                        onNavigateToSearch = { videoViewModel.openSearch() },
                        onOpenShorts = SelectShortsTab(currentTabState, videoViewModel),
                    )
                    // The condition repeats currentTab == SHORTS, which is always true inside this
                    // branch. In practice isScreenActive turns false only while the expanded watch
                    // overlay, the search overlay or a channel profile covers the tab.
                    VideoTab.SHORTS -> ShortsScreen(
                        viewModel = videoViewModel,
                        isScreenActive = currentTab == VideoTab.SHORTS &&
                                !showExpandedWatch &&
                                !isSearchOpen &&
                                openedChannel == null,
                    )
                    VideoTab.SUBSCRIPTIONS -> SubscriptionsScreen(
                        viewModel = videoViewModel,
                        downloadedIds = downloadedIds,
                        tabContentPadding,
                        onMoreClick = { actionSheetVideo = it },
                    )
                    // Keyed on the downloads-shortcut count, so the shortcut reopens Descargas
                    // even while Library is already showing another section.
                    VideoTab.LIBRARY -> key(libraryResetCount) { LibraryScreen(
                        viewModel = videoViewModel,
                        initialTab = libraryInitialSection,
                        tabContentPadding,
                        onMoreClick = { actionSheetVideo = it },
                    ) }
                    else -> Unit
                }
            }
        }
        }

        // The search overlay only fades in and out. Its visibility follows the ViewModel's
        // isSearchOpen flag, not currentTab.
        AnimatedVisibility(
            visible = isSearchOpen,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            SearchOverlay(
                viewModel = videoViewModel,
                downloadedIds = downloadedIds,
                onMoreClick = { actionSheetVideo = it },
            )
        }

        // Drawn after search, so an open channel covers the search overlay. The last two
        // arguments, Modifier and false, are passed positionally.
        openedChannel?.let { channel ->
            ChannelProfileScreen(
                channel = channel,
                isLoading = isLoadingChannel,
                downloadedIds = downloadedIds,
                onBack = videoViewModel::closeChannel,
                onSubscribe = {
                    videoViewModel.toggleSubscribe(
                        channelId = channel.id,
                        channelName = channel.name,
                        avatarUrl = channel.avatarUrl,
                    )
                },
                onPlayVideo = videoViewModel::playVideo,
                onVideoActionsClick = { actionSheetVideo = it },
                Modifier,
                false,
            )
        }

        // An offset equal to the full height makes the watch view slide in from below the screen
        // and slide back down on exit. Visibility follows showExpandedWatch, so minimizing the
        // player swaps this overlay for the mini player.
        AnimatedVisibility(
            visible = showExpandedWatch,
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
        ) {
            WatchVideoOverlay(
                viewModel = videoViewModel,
                onVideoActionsClick = { actionSheetVideo = it },
            )
        }

        // A plain if with no animation, placed last so the sheet sits above every other overlay.
        // All of its actions go straight to ViewModel methods.
        if (isCastSheetVisible) {
            CastDialogSheet(
                castState = castState,
                currentVideo = playerState.currentVideo,
                onDismiss = videoViewModel::closeCastSheet,
                onRefreshScan = videoViewModel::scanSmartTvs,
                onSelectTv = videoViewModel::castToDevice,
                onPairCode = videoViewModel::pairWithTvCode,
                onRemotePlayPause = videoViewModel::toggleRemoteCastPlayPause,
                onStopCasting = videoViewModel::stopCasting,
                onRemovePairedTv = videoViewModel::removePairedTv,
                onToggleWebCast = videoViewModel::toggleWebCast,
                onPrepareNativeGoogleCast = {
                    videoViewModel.prepareForNativeGoogleCast()
                },
                onDismissStatusMessage = videoViewModel::clearCastStatusMessage,
            )
        }
    }
}

/**
 * Reads playerState from the ViewModel itself rather than taking it as a parameter, so progress
 * ticks recompose only this bar. Tapping anywhere outside the buttons expands the player.
 */
@Composable
private fun MiniPlayer(videoViewModel: VideoViewModel) {
    val playerState by videoViewModel.playerState.collectAsState()
    val recommendedVideos by videoViewModel.recommendedVideos.collectAsState()
    // A duration of zero or less is replaced by 1 so the division never divides by zero, and the
    // result is clamped to the 0..1 range. For example, position 30000 with duration 120000 gives
    // 0.25. Position 500 with duration 0 gives 500, which is clamped to 1.
    val duration = playerState.durationMs.takeIf { it > 0L } ?: 1L
    val progress = (playerState.currentPositionMs.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(YtSurfaceElevated)
            .clickable { videoViewModel.expandPlayer() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "↑",
                color = YtTextPrimary,
                fontSize = 18.sp,
                modifier = Modifier.padding(end = 10.dp),
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = playerState.currentVideo?.title.orEmpty(),
                    color = YtTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                Text(
                    text = playerState.currentVideo?.author.orEmpty(),
                    color = YtTextSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
            // Previous is enabled only while a video was played before this one, and next only
            // while there are recommendations to play.
            IconButton(
                onClick = videoViewModel::playPreviousVideo,
                enabled = videoViewModel.hasPreviousVideo(),
            ) {
                Icon(Icons.Default.SkipPrevious, "Anterior", tint = YtTextPrimary)
            }
            IconButton(
                onClick = videoViewModel::playNextRecommended,
                enabled = recommendedVideos.isNotEmpty(),
            ) {
                Icon(Icons.Default.SkipNext, "Siguiente", tint = YtTextPrimary)
            }
            IconButton(onClick = videoViewModel::togglePlayPause) {
                Icon(
                    imageVector = when {
                        playerState.isBuffering -> Icons.Default.Replay
                        playerState.isPlaying -> Icons.Default.Pause
                        else -> Icons.Default.PlayArrow
                    },
                    contentDescription = if (playerState.isPlaying) "Pausar" else "Reproducir",
                    tint = YtTextPrimary,
                )
            }
            IconButton(onClick = videoViewModel::closePlayer) {
                Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = YtTextPrimary)
            }
        }
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp),
            color = YtRed,
            trackColor = YtDivider,
        )
    }
}

/**
 * Top bar for the phone layout. It holds no state of its own: what it shows depends on
 * downloadedCount, isCasting and accountSession, and every tap is forwarded to a callback.
 */
@Composable
private fun YouTubeTopBar(
    downloadedCount: Int,
    isCasting: Boolean,
    onCastClick: () -> Unit,
    onSearchClick: () -> Unit,
    onDownloadsClick: () -> Unit,
    accountSession: TitoClientSession? = null,
    onAccountClick: () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(YtBackground)
            .statusBarsPadding()
            .padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(id = R.drawable.app_logo),
                contentDescription = "VideosMix",
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "VideosMix",
                color = YtTextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-0.5).sp,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The offline shortcut appears only when at least one video is downloaded. Its
            // callback in GarviVoApp opens Library at section 0.
            if (downloadedCount > 0) {
                IconButton(onClick = onDownloadsClick) {
                    Icon(
                        imageVector = Icons.Default.OfflinePin,
                        contentDescription = "Contenido sin conexión",
                        tint = YtTextPrimary,
                    )
                }
            }
            IconButton(onClick = onCastClick) {
                Icon(
                    imageVector = if (isCasting) Icons.Default.CastConnected else Icons.Default.Cast,
                    contentDescription = "Transmitir a TV",
                    tint = if (isCasting) YtBlueAccent else YtTextPrimary,
                    modifier = Modifier.size(24.dp),
                )
            }
            IconButton(onClick = onSearchClick) {
                Icon(Icons.Default.Search, contentDescription = "Buscar", tint = YtTextPrimary)
            }
            // The account button appears only when a session is passed, which happens only in the
            // Authenticated state.
            if (accountSession != null) {
                TitoAccountStatusButton(
                    session = accountSession,
                    onClick = onAccountClick,
                )
            }
        }
    }
}
