/*
 * Draws one category chip inside a lazy row. It takes the category at the given index, compares
 * its id with the selected category held in a State, and picks the background, text colour and
 * weight from that match. A click goes through tvFocusable to a SelectCategoryAction, which calls
 * selectCategory on the view model with this chip's category.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvivo.app.data.model.VideoCategory
import com.garvivo.app.ui.theme.YtChipSelectedBg
import com.garvivo.app.ui.theme.YtChipSelectedText
import com.garvivo.app.ui.theme.YtChipSurface
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.util.tvFocusable
import com.garvivo.app.ui.viewmodel.VideoViewModel

/** Item content for one category chip in the category row. */
class CategoryChipItem(
    private val items: List<VideoCategory>,
    private val selectedCategoryState: State<VideoCategory>,
    private val viewModel: VideoViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index]
        // Reading value during composition subscribes this chip to the state, so it recomposes
        // when the selection changes.
        val selectedCategory = selectedCategoryState.value
        // Selection is matched by id, not by object equality, so a different instance with the
        // same id still shows as selected.
        val isSelected = selectedCategory.id == cat.id
        
        // Interactive focus scaling
        val itemModifier = Modifier
            .tvFocusable(
                Color.White,
                1.08f,
                8.dp,
                onClick = SelectCategoryAction(viewModel, cat)
            )
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) YtChipSelectedBg else YtChipSurface)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            
        // Padding comes after background in the modifier chain, so the chip colour fills the
        // padded area around the label.
        Box(
            modifier = itemModifier
        ) {
            Text(
                text = cat.label,
                color = if (isSelected) YtChipSelectedText else YtTextPrimary,
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
