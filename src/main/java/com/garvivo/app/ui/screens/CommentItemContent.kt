/*
 * Builds the lazy-item content lambda that draws one CommentItemRow for the comment at the given
 * index of items.
 */
package com.garvivo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvivo.app.data.model.VideoComment
import com.garvivo.app.data.model.formatCountEs
import com.garvivo.app.ui.components.ChannelAvatar
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary

internal fun CommentItemContent(
    items: List<VideoComment>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val comment = items[index]
    CommentItemRow(comment)
}

/**
 * One comment: avatar, author and date, the text, and the like count when it is above zero. The
 * channel owner's name is drawn in red.
 */
@Composable
internal fun CommentItemRow(comment: VideoComment) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        ChannelAvatar(comment.author, comment.authorAvatarUrl, 32.dp)
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = listOf(comment.author, comment.publishedText).filter { it.isNotBlank() }.joinToString("  •  "),
                color = if (comment.isOwner) YtRed else YtTextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(3.dp))
            Text(text = comment.content, color = YtTextPrimary, fontSize = 14.sp, lineHeight = 19.sp)
            if (comment.likeCount > 0) {
                Spacer(modifier = Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.ThumbUp, contentDescription = null, modifier = Modifier.size(14.dp), tint = YtTextSecondary)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(text = formatCountEs(comment.likeCount.toLong()), color = YtTextSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}
