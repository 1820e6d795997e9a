/*
 * Fixed ARGB color constants for the app. Several names alias others, so changing a base value
 * such as VmRed also recolors TitoPurple, YtChipSelectedBg and YtRed, which the theme uses as its
 * primary color.
 */
package com.garvivo.app.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta base: rojos, plata y blanco.
val VmRed = Color(0xFFE50914)
val VmRedBright = Color(0xFFFF2A3A)
val VmRedDark = Color(0xFFB71C1C)
val VmSilver = Color(0xFFEAEAEA)
val VmWhite = Color(0xFFFFFFFF)

// Alias de compatibilidad con los nombres GarviVo
val TitoPurple = VmRed
val TitoCyan = Color(0xFFFF4D5A)
val TitoPink = VmRedBright
val TitoGreen = Color(0xFF00E676)

// ─── Tema oscuro: fondos, chips y texto ─────────────────────────
val YtBackground = Color(0xFF0A0A0D)
val YtSurface = Color(0xFF141418)
val YtSurfaceElevated = Color(0xFF1E1E26)
val YtChipSurface = Color(0xFF262632)
val YtChipSelectedBg = TitoPurple
val YtChipSelectedText = Color(0xFFFFFFFF)
/**
 * YtRed resolves through YtChipSelectedBg and TitoPurple down to VmRed.
 */
val YtRed = YtChipSelectedBg
val YtRedAccent = TitoPink
val YtBlueAccent = Color(0xFFFF4D5A)
val YtTextPrimary = Color(0xFFF8F9FA)
val YtTextSecondary = Color(0xFFA1A1B2)
val YtTextMuted = Color(0xFF727282)
val YtDivider = Color(0xFF262632)
val YtBlack = Color(0xFF000000)
