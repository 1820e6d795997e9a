/*
 * Callback that forwards every call to the view model's openSearch.
 */
package com.garvivo.app

import com.garvivo.app.ui.viewmodel.VideoViewModel

private class OpenSearch(
    private val videoViewModel: VideoViewModel,
) : () -> Unit {
    override fun invoke() {
        videoViewModel.openSearch()
    }
}
