/*
 * Renders a fixed share chip for a lazy list item. Unlike the other chips it holds no state, so it
 * is never highlighted. Clicking it runs ShareVideoAction with the same context and video to open
 * the chooser.
 */
package com.garvivo.app.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composer

import com.garvivo.app.data.model.VideoItem
import com.garvivo.app.ui.theme.ytTextPrimary

import kotlin.Unit
import kotlin.jvm.functions.Function3

class ShareActionItem(private val context: Context, private val currentVideo: VideoItem) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        WatchActionChip(
            icon = Icons.Filled.Share,
            text = "Compartir",
            highlighted = false,
            accentColor = ytTextPrimary,
            onClickAction = ShareVideoAction(context, currentVideo),
            composer = composer
        )
    }
}
