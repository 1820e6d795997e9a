/*
 * Callback that switches the shared tab state to the library.
 */
package com.garvivo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ShowLibraryFromEffect(
    private val libraryInitialSection: MutableIntState,
    private val currentTab: MutableState<VideoTab>,
) : () -> Unit {
    override fun invoke() {
        // Sets the section to 0 before changing tab, so the library never opens at an index stored
        // earlier.
        libraryInitialSection.intValue = 0
        currentTab.value = VideoTab.LIBRARY
    }
}
