/*
 * Defines fixed Compose content blocks as top-level values, so callers reuse one lambda instance
 * instead of building a new one. They hold Spanish labels for a delete-confirmation prompt and two
 * icons, colored from the app theme.
 */
package com.garvivo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvivo.app.ui.theme.TitoGreen
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary

/**
 * The RowScope receiver lets this white label fill a row-scoped content slot.
 */
internal val deleteButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("Eliminar", color = Color.White)
}

/**
 * The secondary text color makes the cancel label look weaker than the white delete label.
 */
internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("Cancelar", color = YtTextSecondary)
}

internal val deleteDownloadTitle: @Composable (() -> Unit) = {
    Text("¿Eliminar descarga?", color = YtTextPrimary, fontWeight = FontWeight.Bold)
}

/**
 * The string also serves as the icon's accessibility content description.
 */
internal val downloadsIcon: @Composable (() -> Unit) = {
    Icon(
        Icons.Default.DownloadDone,
        "Descargas",
        modifier = Modifier.size(22.dp),
        tint = TitoGreen
    )
}

/**
 * Drawn at 26 dp, a little larger than the 22 dp downloads icon.
 */
internal val searchVideosIcon: @Composable (() -> Unit) = {
    Icon(
        Icons.Default.Search,
        "Buscar videos",
        modifier = Modifier.size(26.dp),
        tint = YtTextPrimary
    )
}
