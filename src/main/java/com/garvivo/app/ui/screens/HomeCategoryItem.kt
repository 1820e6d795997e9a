/*
 * Draws one category chip for a lazy row and selects that category when it is tapped. Each call
 * reads the item at the given index and the current selection. Because the State is read inside
 * composition, the chips recompose when the selection changes. The background, text color and font
 * weight all switch together between the selected and normal styles.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvivo.app.data.model.VideoCategory
import com.garvivo.app.ui.theme.YtChipSelectedBg
import com.garvivo.app.ui.theme.YtChipSelectedText
import com.garvivo.app.ui.theme.YtChipSurface
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class HomeCategoryItem(
    private val items: List<VideoCategory>,
    private val selectedCategory: State<VideoCategory>,
    private val viewModel: VideoViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws.
        val category = items[index]
        // Selection compares ids rather than object identity, so a copy with an equal id still
        // counts as selected.
        val selected = selectedCategory.value.id == category.id
        // Clip comes before background so the fill follows the rounded corners, and padding comes
        // after clickable so the padded area is also tappable.
        Box(
            modifier = Modifier
                .clip(shape = RoundedCornerShape(8.dp))
                .background(
                    if (selected) YtChipSelectedBg else YtChipSurface,
                )
                .clickable { viewModel.selectCategory(category) }
                .padding(horizontal = 12.dp, vertical = 7.dp),
            content = {
                Text(
                    text = category.label,
                    color = if (selected) YtChipSelectedText else YtTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                )
            },
        )
    }
}
