/*
 * Fixed set of navigation tabs, each pairing a display title with a filled icon for the selected
 * state and an outlined icon otherwise.
 */
package com.garvivo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Subscriptions
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Subscriptions
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material.icons.outlined.Whatshot
import androidx.compose.ui.graphics.vector.ImageVector

enum class VideoTab(
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
) {
    /**
     * Declaration order sets each entry's ordinal and the order of entries, so reordering shifts
     * any index-based tab position.
     */
    HOME("Inicio", Icons.Filled.Home, Icons.Outlined.Home),
    SHORTS("Shorts", Icons.Filled.Whatshot, Icons.Outlined.Whatshot),
    SUBSCRIPTIONS("Suscripciones", Icons.Filled.Subscriptions, Icons.Outlined.Subscriptions),
    LIBRARY("Tú", Icons.Filled.VideoLibrary, Icons.Outlined.VideoLibrary),
    SEARCH("Buscar", Icons.Filled.Search, Icons.Outlined.Search),
}
