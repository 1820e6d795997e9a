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
                // Space counts as a play/pause key, so it is consumed here and never reaches the
                // view hierarchy.
                KeyEvent.KEYCODE_HEADSETHOOK,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_SPACE -> {
                    vpManager.togglePlayPause()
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
