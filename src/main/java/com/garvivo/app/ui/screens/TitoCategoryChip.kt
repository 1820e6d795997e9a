/*
 * One focusable category chip for the TV layout: the selected chip takes the highlight colours
 * and a bold label, and a click or D-pad center calls onClick.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvivo.app.ui.theme.YtChipSelectedBg
import com.garvivo.app.ui.theme.YtChipSelectedText
import com.garvivo.app.ui.theme.YtChipSurface
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.util.tvFocusable

/**
 * Colours and font weight follow only the selected flag. The chip keeps no state, so the caller
 * decides which chip is selected and updates that flag when onClick runs.
 */
@Composable
fun TitoCategoryChip(
    name: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // tvFocusable comes first in the chain, so whatever it adds is applied outside the rounded
    // clip and the background. It is also the only place onClick is attached, because the chip has
    // no separate clickable. The padding comes last, so it insets the label inside the coloured
    // area.
    Box(
        modifier = Modifier
            .tvFocusable(Color.White, 1.08f, 8.dp, onClick = onClick)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) YtChipSelectedBg else YtChipSurface)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        // A selected chip uses a bold label and the others use medium weight, so a chip can get a
        // little wider when it becomes selected.
        Text(
            text = name,
            color = if (selected) YtChipSelectedText else YtTextPrimary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
