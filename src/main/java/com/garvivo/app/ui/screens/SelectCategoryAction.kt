/*
 * Turns selecting one fixed category on the view model into a no-argument callback, used as a
 * chip's click handler.
 */
package com.garvivo.app.ui.screens

import com.garvivo.app.data.model.VideoCategory
import com.garvivo.app.ui.viewmodel.VideoViewModel

internal class SelectCategoryAction(
    private val viewModel: VideoViewModel,
    private val category: VideoCategory
) : () -> Unit {
    override fun invoke() {
        viewModel.selectCategory(category)
    }
}
