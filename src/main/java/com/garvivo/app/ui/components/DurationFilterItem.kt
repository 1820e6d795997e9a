/*
 * Draws one duration filter chip for each lazy list index, taking the option string from items and
 * comparing it with the shared selected state. A click writes that option into the state through
 * SelectDurationFilterClick, so the chips recompose and the highlight moves to the chosen one.
 */
package com.garvivo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
 * Both items and the selection state are shared by every chip built from this instance.
 */
internal class DurationFilterItem(
    private val items: List<String>,
    private val selectedDurationFilterState: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Indices must lie in 0 until items.size, or the list lookup throws.
        val option = items[index]
        // Exact string equality: with selection "Short", only a chip whose text is exactly "Short"
        // is highlighted. Reading value here makes the chip recompose when the selection changes.
        // The remembered click handler below is keyed on option, so it is rebuilt only when this
        // index shows a different option.
        val isSelected = selectedDurationFilterState.value == option
        // Duration filter chip: highlighted when it is the current selection
        Box(
            modifier = Modifier
                .tvFocusable(
                    Color.White,
                    1.06f,
                    8.dp,
                    onClick = remember(option) { SelectDurationFilterClick(option, selectedDurationFilterState) },
                )
                .clip(RoundedCornerShape(8.dp))
                .background(if (isSelected) YtChipSelectedBg else YtChipSurface)
                .padding(horizontal = 12.dp, vertical = 7.dp)
        ) {
            // The label color uses the same isSelected flag as the background, so text and fill
            // always switch together.
            Text(
                text = option,
                color = if (isSelected) YtChipSelectedText else YtTextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
