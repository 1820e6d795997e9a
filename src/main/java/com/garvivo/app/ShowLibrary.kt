/*
 * Callback that switches the shared tab state to the library.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ShowLibrary(
    private val libraryInitialSection: MutableIntState,
    private val currentTab: MutableState<VideoTab>,
) : () -> Unit {
    override fun invoke() {
        // Resets the section first, so the library opens at section 0 and not at an index stored
        // earlier.
        libraryInitialSection.intValue = 0
        currentTab.value = VideoTab.LIBRARY
    }
}
