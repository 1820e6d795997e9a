/*
 * Renders a modal bottom sheet for finding, connecting to and controlling a TV for casting, drawn
 * entirely from a CastUiState snapshot plus a set of callbacks. The composable reads scan,
 * connection, status and web-cast flags from that state but never changes them; every action goes
 * out through a callback, and the caller is expected to push a new state back. Local remembered
 * state holds only UI concerns: two panel toggles, the typed pairing code and a reference to a
 * hidden MediaRouteButton. On first show it asks for the Wi-Fi discovery permission and rescans
 * once that is granted. Sections run top to bottom: header, status banner, connected-TV card,
 * system shortcuts, discovered list, pairing panel and web-cast panel.
 */
package com.garvivo.app.ui.components

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.mediarouter.app.MediaRouteButton
import com.garvivo.app.cast.CastUiState
import com.google.android.gms.cast.framework.CastButtonFactory
import com.garvivo.app.cast.SmartTvDevice
import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.YtBlueAccent
import com.garvivo.app.ui.theme.YtChipSurface
import com.garvivo.app.ui.theme.YtDivider
import com.garvivo.app.ui.theme.YtSurface
import com.garvivo.app.ui.theme.YtSurfaceElevated
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary

/**
 * Inputs split into read-only data (castState, currentVideo) and callbacks. No callback is invoked
 * during composition; each one runs only from a click, a switch change or the permission result.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CastDialogSheet(
    castState: CastUiState,
    currentVideo: VideoItem?,
    onDismiss: () -> Unit,
    onRefreshScan: () -> Unit,
    onSelectTv: (SmartTvDevice) -> Unit,
    onPairCode: (String) -> Unit,
    onRemotePlayPause: () -> Unit,
    onStopCasting: () -> Unit,
    onRemovePairedTv: (String) -> Unit,
    onToggleWebCast: () -> Unit,
    onPrepareNativeGoogleCast: () -> Unit,
    onDismissStatusMessage: () -> Unit
) {
    // Used for the permission check, for launching the system cast settings and for the copy
    // confirmation toast.
    val context = LocalContext.current
    // Clipboard target for the web-cast address copied from the web panel.
    val clipboardManager = LocalClipboardManager.current
    // skipPartiallyExpanded makes the sheet open fully in one step, which fits the long scrolling
    // column it hosts.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Pairing panel visibility. It is purely local, starts closed each time the sheet enters
    // composition, and is never reported to the caller.
    var showPairSection by remember { mutableStateOf(false) }
    // Seeded from isWebCastActive only on first composition. remember has no key here, so later
    // state changes never reset it, which is why the web switch and panel below also OR in
    // castState.isWebCastActive directly.
    var showWebSection by remember { mutableStateOf(castState.isWebCastActive) }
    // Pairing code being typed. The pairing content filters it to digits, and it reaches the caller
    // only when the pair button or the keyboard's Done is pressed.
    val tvCodeInput = remember { mutableStateOf("") }
    // Holds the MediaRouteButton built by the AndroidView factory. It stays null until that
    // factory has run, and while it is null the Google Cast button falls back to a rescan.
    var nativeCastButtonRef: MediaRouteButton? by remember { mutableStateOf(null) }

    // Wi-Fi discovery permission: NEARBY_WIFI_DEVICES on Android 13+, fine location before
    val permissionToRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On API 33 and above, local network discovery is gated by the dedicated nearby-Wi-Fi
        // permission.
        android.Manifest.permission.NEARBY_WIFI_DEVICES
    } else {
        // Below API 33, Wi-Fi discovery needs fine location, so that is the permission requested
        // there.
        android.Manifest.permission.ACCESS_FINE_LOCATION
    }

    // Only a grant triggers a rescan. A denial does nothing, so the list stays as the caller last
    // reported it.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            onRefreshScan()
        }
    }

    // Auto-trigger permission prompt if needed
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs this check once each time the sheet enters
        // composition, not on every recomposition. If permission is already granted, nothing
        // happens, and this block starts no scan of its own.
        val status = ContextCompat.checkSelfPermission(context, permissionToRequest)
        if (status != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The result arrives asynchronously in the launcher callback above, which calls
            // onRefreshScan only on a grant.
            permissionLauncher.launch(permissionToRequest)
        }
    }

    // A swipe, an outside tap and the header close button all route to the same onDismiss, so only
    // the caller decides when the sheet leaves composition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = YtSurface,
        contentColor = YtTextPrimary,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // Read once per recomposition and reused by the header icon and the connected card, so
        // both reflect the same snapshot.
        val connectedTv = castState.connectedTv

        // verticalScroll is needed because the sections together can exceed the sheet height when
        // the TV list is long. spacedBy(12.dp) gives every section the same gap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Native Google Cast MediaRouteButton, kept invisible and clicked from the Google Cast button
            AndroidView(
                factory = { ctx ->
                    MediaRouteButton(ctx).also {
                        // The view is assigned while the factory runs, which happens once for the
                        // lifetime of this AndroidView node, so the reference stays valid across
                        // recompositions. Holding it in Compose state lets the Google Cast click
                        // handler reach it later.
                        nativeCastButtonRef = it
                        // Gives the button the Cast receiver's route selector.
                        CastButtonFactory.setUpMediaRouteButton(ctx, it)
                    }
                },
                modifier = Modifier
                    .size(1.dp)
                    .alpha(0f)
            )

            // The header row holds the status icon, the title block and two icon buttons.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon and its tint switch to the connected variant whenever connectedTv is
                // non-null, whatever protocol that TV uses.
                Icon(
                    imageVector = if (connectedTv != null) {
                        Icons.Default.CastConnected
                    } else {
                        Icons.Default.Cast
                    },
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (connectedTv != null) YtBlueAccent else YtTextPrimary
                )
                Spacer(modifier = Modifier.width(10.dp))
                // weight(1f) gives the title block the leftover width, so long titles ellipsize
                // instead of pushing the two icon buttons out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Transmitir y Proyectar a TV",
                        color = YtTextPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Shows the current video's title when there is one; with no video, a
                    // discovery hint fills the line. Either way it is cut to one line.
                    Text(
                        currentVideo?.title ?: "Detecta tu Smart TV automáticamente en Wi-Fi",
                        color = YtTextSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // Disabled during a scan, so onRefreshScan can't be fired again from here until
                // isScanning clears.
                IconButton(
                    onClick = onRefreshScan,
                    enabled = !castState.isScanning
                ) {
                    // The spinner replaces the icon inside the same button, so the header keeps
                    // its layout while a scan runs.
                    if (castState.isScanning) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = YtBlueAccent
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "Buscar TVs",
                            tint = YtBlueAccent,
                            modifier = Modifier.size(22.dp)
                        )
                    }
                }

                IconButton(onClick = onDismiss) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Cerrar",
                        tint = YtTextSecondary,
                        modifier = Modifier.size(22.dp)
                    )
                }
            }

            // The banner appears for a non-blank status message or for any progress value, even
            // zero. When the message is null but progress is set, the default preparing text is
            // shown instead.
            if (!castState.statusMessage.isNullOrBlank() || castState.prepareProgress != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = YtChipSurface
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The spinner follows isPreparingYouTube, not the banner condition, so a
                        // plain status message shows without it.
                        if (castState.isPreparingYouTube) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                strokeWidth = 2.dp,
                                color = YtBlueAccent
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                        val msg = castState.statusMessage ?: "Preparando transmisión..."
                        // Positive progress is appended after a space with a percent sign. Null,
                        // zero or negative values add nothing, so a message with progress 0 is
                        // shown on its own.
                        val progressExtra = castState.prepareProgress?.takeIf { it > 0f }?.let { " $it%" } ?: ""
                        Text(
                            text = msg + progressExtra,
                            color = YtTextPrimary,
                            fontSize = 13.sp,
                            modifier = Modifier.weight(1f),
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Only asks the caller to clear the message. The banner stays until a
                        // later state has neither a message nor a progress value.
                        IconButton(onClick = onDismissStatusMessage) {
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "Cerrar mensaje",
                                tint = YtTextSecondary,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }
                }
            }

            // The whole connected card is skipped when no TV is connected, so its controls never
            // render without a target.
            if (connectedTv != null) {
                // Mostrar el video que el usuario está mirando/seleccionó (activeCastVideo) en vez del item actual
                val displayVideo = castState.activeCastVideo ?: currentVideo
                // Remote play/pause is offered when the TV has any of four control paths: Google
                // Cast, a loungeScreenId, an avTransportControlUrl or an lgWebOsIp. For example, a
                // TV with only lgWebOsIp set still gets the button. A TV with none of them shows
                // just its name and the stop control.
                val supportsRemote = connectedTv.isGoogleCast || connectedTv.loungeScreenId != null || connectedTv.avTransportControlUrl != null || connectedTv.lgWebOsIp != null
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = YtSurfaceElevated
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) keeps the stop button at its size, so long TV names and
                            // titles ellipsize instead of squeezing it.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "TV conectada: ${connectedTv.name}",
                                    color = YtTextPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Subtitle priority is Google Cast first, then a loungeScreenId
                                // with the displayed title, and otherwise the displayed title or a
                                // fixed fallback line.
                                Text(
                                    text = if (connectedTv.isGoogleCast) "Transmitido con sincronía nativa (Google Cast)"
                                           else if (connectedTv.loungeScreenId != null) "Conectada en vivo por YouTube Casting (mirando: ${displayVideo?.title ?: "Video"})"
                                           else displayVideo?.title ?: "Vexoria habilitada en Smart TV",
                                    color = YtTextSecondary,
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // Stop is always shown on the connected card, even when no remote path
                            // exists.
                            IconButton(
                                onClick = onStopCasting,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(YtSurface)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.StopCircle,
                                    contentDescription = "Desconectar",
                                    tint = YtTextPrimary,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }

                        // TVs without any remote path get no button at all, rather than a disabled
                        // one.
                        if (supportsRemote) {
                            // Botón para controlar Play/Pause de forma remota
                            Button(
                                onClick = onRemotePlayPause,
                                enabled = !castState.isCastingControlPending,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = YtSurface,
                                    contentColor = YtTextPrimary
                                ),
                                shape = RoundedCornerShape(10.dp),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // While a control command is pending, the button is disabled and
                                // shows a spinner, so this button can send only one command at a
                                // time.
                                if (castState.isCastingControlPending) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(14.dp),
                                        strokeWidth = 2.dp,
                                        color = YtTextSecondary
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                }
                                // isRemotePlaying is false until a cast starts or the TV reports
                                // playback, so the button offers play until then. The same
                                // onRemotePlayPause callback fires in both cases; only the icon
                                // and label follow the last reported state.
                                val isPlaying = castState.isRemotePlaying
                                Icon(
                                    imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                    contentDescription = null,
                                    tint = YtBlueAccent,
                                    modifier = Modifier.size(18.dp)
                                )
                                // A fixed gap between the play/pause icon and its label.
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    text = if (isPlaying) "Pausar en la TV" else "Reproducir en la TV",
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
            }

            // Two equal-width shortcuts, each with weight(1f), that work whether or not anything
            // was discovered: the system Cast route chooser and the system cast settings.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The prepare callback runs before the click, so the caller can get ready before
                // the route chooser opens. performClick returns a non-null Boolean, so the Elvis
                // branch runs only when the hidden button hasn't been created yet, and then a
                // rescan happens instead.
                Button(
                    onClick = {
                        onPrepareNativeGoogleCast()
                        nativeCastButtonRef?.performClick() ?: onRefreshScan()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = YtBlueAccent.copy(alpha = 0.18f),
                        contentColor = YtBlueAccent
                    )
                ) {
                    Icon(Icons.Default.Cast, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("Google Cast", fontWeight = FontWeight.SemiBold, fontSize = 12.sp, maxLines = 1)
                }
                // Opens the system cast settings screen. runCatching swallows the failure on
                // devices where no activity handles this intent, so the tap then does nothing.
                // FLAG_ACTIVITY_NEW_TASK is added because LocalContext is not guaranteed to be an
                // Activity.
                Button(
                    onClick = {
                        runCatching {
                            context.startActivity(
                                Intent(Settings.ACTION_CAST_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = YtChipSurface,
                        contentColor = YtTextPrimary
                    )
                ) {
                    Icon(Icons.Default.Tv, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("Duplicar pantalla", fontWeight = FontWeight.SemiBold, fontSize = 12.sp, maxLines = 1)
                }
            }

            // Separates the system shortcuts from the discovered-TV list.
            HorizontalDivider(color = YtDivider, thickness = 1.dp)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While scanning, the header shows a searching notice; otherwise it shows how many
                // entries discoveredTvs holds.
                Text(
                    text = if (castState.isScanning) "Buscando televisores en tu red Wi-Fi..." else "Televisores detectados (${castState.discoveredTvs.size})",
                    color = YtTextSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
                // A text link that runs the same rescan as the header refresh icon. It is disabled
                // under the same isScanning condition, so the two can't disagree.
                Text(
                    text = "Actualizar",
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(enabled = !castState.isScanning) { onRefreshScan() }
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = YtBlueAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // The empty-list card picks one of three texts: a scanning notice, the last scan
            // error, or a generic nothing-found note.
            if (castState.discoveredTvs.isEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = YtSurfaceElevated
                ) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Checked again here because the empty state reads differently while a
                        // scan is still running than after it has finished.
                        if (castState.isScanning) {
                            Text(
                                text = "Búsqueda mDNS activa...",
                                color = YtTextPrimary,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 13.sp
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(15.dp),
                                    color = YtBlueAccent,
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "Buscando Smart TVs compatibles con Vexoria/Cast en la subred...",
                                    color = YtTextSecondary,
                                    fontSize = 12.sp
                                )
                            }
                        } else {
                            // A null or blank error falls through to the generic message, while a
                            // real error is shown in light red.
                            val lastErr = castState.lastScanError
                            if (!lastErr.isNullOrBlank()) {
                                Text(
                                    text = lastErr,
                                    color = Color(0xFFFCA5A5),
                                    fontSize = 12.sp
                                )
                            } else {
                                Text(
                                    text = "No se detectaron Smart TVs compatibles enviando anuncios mDNS.",
                                    color = YtTextSecondary,
                                    fontSize = 13.sp
                                )
                            }
                        }
                    }
                }
            } else {
                // Rows are built eagerly with forEach inside the scrolling column, not lazily, so
                // every discovered TV is laid out at once.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows follow the order of discoveredTvs. A row is marked connected when its
                    // id equals the connected TV's id, so a connected TV that is missing from the
                    // list gets no highlighted row.
                    castState.discoveredTvs.forEach { discovered ->
                        val isConnected = castState.connectedTv?.id == discovered.id
                        // Tapping any row, including the one already connected, calls onSelectTv
                        // with that device. clip comes before clickable so the ripple follows the
                        // rounded corners.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .clickable { onSelectTv(discovered) },
                            shape = RoundedCornerShape(12.dp),
                            color = if (isConnected) YtBlueAccent.copy(alpha = 0.14f) else YtSurfaceElevated
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The icon tint follows the same connected highlight as the row
                                // background.
                                Icon(
                                    imageVector = Icons.Default.Tv,
                                    contentDescription = null,
                                    tint = if (isConnected) YtBlueAccent else YtTextSecondary,
                                    modifier = Modifier.size(20.dp)
                                )
                                Spacer(modifier = Modifier.width(10.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = discovered.name,
                                        color = YtTextPrimary,
                                        fontSize = 13.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // This inner row holds only the CONECTADA badge, so it stays
                                    // empty for every other TV.
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        if (isConnected) {
                                            Surface(
                                                shape = RoundedCornerShape(4.dp),
                                                color = YtBlueAccent
                                            ) {
                                                Text(
                                                    "CONECTADA",
                                                    color = Color.White,
                                                    fontSize = 9.sp,
                                                    fontWeight = FontWeight.Bold,
                                                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
                                                )
                                            }
                                        }
                                    }
                                }
                                // Delete appears only for TVs not flagged isDefaultKnownBrand. It
                                // passes the device's id, which the caller keys the removal by.
                                if (!discovered.isDefaultKnownBrand) {
                                    IconButton(
                                        onClick = { onRemovePairedTv(discovered.id) },
                                        modifier = Modifier.size(26.dp)
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.DeleteOutline,
                                            contentDescription = "Borrar TV",
                                            tint = Color(0xFFFCA5A5),
                                            modifier = Modifier.size(16.dp)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Separates the discovered list from the manual pairing and web-cast panels.
            HorizontalDivider(color = YtDivider, thickness = 1.dp)

            // Emparejamiento con YouTube TV mediante código
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = YtSurfaceElevated
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "Enviar video nativo a YouTube TV (sin web)",
                                color = YtTextPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                "Usa la sincronía nativa del navegador.",
                                color = YtTextSecondary,
                                fontSize = 11.sp
                            )
                        }
                        // Flipping this switch only shows or hides the pairing controls locally;
                        // no callback fires.
                        Switch(
                            checked = showPairSection,
                            onCheckedChange = { showPairSection = it },
                            modifier = Modifier.padding(start = 8.dp)
                        )
                    }

                    // The pairing controls exist in composition only while the switch is on.
                    // tvCodeInput lives in remember above them, so a typed code survives hiding and
                    // reopening the panel.
                    if (showPairSection) {
                        Spacer(modifier = Modifier.height(10.dp))
                        CastDialogSheetPairingContent(castState, onPairCode, tvCodeInput)
                    }
                }
            }

            // Fallback web transmission
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = YtSurfaceElevated
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "Transmitir sitio web a la Smart TV",
                                color = YtTextPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                "Ideal si tu Smart TV no soporta Google Cast o YouTube TV nativo.",
                                color = YtTextSecondary,
                                fontSize = 11.sp
                            )
                        }
                        // Checked when either the local flag or the caller's active flag is true,
                        // so an active web cast keeps the switch on. Each flip sets the local flag
                        // and calls onToggleWebCast, which takes no value, so the caller decides
                        // whether to start or stop. For example, with a cast active and the local
                        // flag false, switching off still fires the callback, but the switch stays
                        // on until isWebCastActive turns false.
                        Switch(
                            checked = showWebSection || castState.isWebCastActive,
                            onCheckedChange = {
                                showWebSection = it
                                onToggleWebCast()
                            },
                            modifier = Modifier.padding(start = 8.dp)
                        )
                    }

                    // The panel opens as soon as the switch turns on, before the caller reports an
                    // active cast; the spinner branch below covers that gap.
                    if (showWebSection || castState.isWebCastActive) {
                        Spacer(modifier = Modifier.height(10.dp))

                        // Once the caller reports an active cast, the address is shown; until
                        // then, the starting spinner is shown.
                        if (castState.isWebCastActive) {
                            // When webCastUrl is null, a fixed default address is used. The same
                            // default is repeated in the copy handler and in the address field
                            // below, so all three must change together.
                            Text(
                                text = "✅ Transmitiendo web en: ${castState.webCastUrl ?: "http://receptor-tv.example:8765"}",
                                color = Color(0xFF4ADE80),
                                fontWeight = FontWeight.Bold,
                                fontSize = 12.sp
                            )
                            Spacer(modifier = Modifier.height(6.dp))

                            Surface(
                                color = YtSurface,
                                shape = RoundedCornerShape(8.dp),
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // Copies exactly the string shown in the field below, then
                                    // confirms with a short toast.
                                    val target = castState.webCastUrl ?: "http://receptor-tv.example:8765"
                                    clipboardManager.setText(AnnotatedString(target))
                                    android.widget.Toast.makeText(context, "URL copiada", android.widget.Toast.LENGTH_SHORT).show()
                                }
                            ) {
                                Row(
                                    modifier = Modifier.padding(10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Shows the same default address as the heading when
                                    // webCastUrl is null, so what is copied always matches what is
                                    // displayed.
                                    Text(
                                        text = castState.webCastUrl ?: "http://receptor-tv.example:8765",
                                        color = YtBlueAccent,
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 13.sp,
                                        modifier = Modifier.weight(1f)
                                    )
                                    Icon(
                                        Icons.Default.ContentCopy,
                                        contentDescription = null,
                                        tint = YtTextSecondary,
                                        modifier = Modifier.size(14.dp)
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = "Abre esta dirección web desde el navegador de tu Smart TV o celular para ver la reproducción en tiempo real.",
                                color = YtTextSecondary,
                                fontSize = 11.sp
                            )
                        } else {
                            // Shown while the local switch is on but isWebCastActive is still
                            // false. It stays until the caller reports an active cast or the
                            // switch is turned off.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(14.dp),
                                    strokeWidth = 2.dp,
                                    color = YtBlueAccent
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    "Iniciando servidor transmisor web...",
                                    color = YtTextSecondary,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
