/*
 * Lists the TV navigation destinations, each pairing a Spanish display label with a Material icon.
 * Declaration order sets the ordinals and the order that values() and entries return, so
 * reordering constants changes iteration order and ordinals.
 */
package com.garvivo.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Subscriptions
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.ui.graphics.vector.ImageVector

enum class VideoTvNavMenu(val title: String, val icon: ImageVector) {
    HOME("Inicio", Icons.Default.Home),
    TRENDING("Tendencias", Icons.Default.Whatshot),
    SUBSCRIPTIONS("Suscripciones", Icons.Default.Subscriptions),
    LIBRARY("Biblioteca", Icons.Default.VideoLibrary),
    SEARCH("Buscar", Icons.Default.Search),
    ACCOUNT("Mi Perfil", Icons.Default.AccountCircle)
}
