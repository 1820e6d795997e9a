/*
 * Round channel avatar: the channel's image when it has a URL, otherwise the first letter of its
 * name on a chip-coloured circle.
 */
package com.garvivo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garvivo.app.ui.theme.YtChipSurface
import com.garvivo.app.ui.theme.YtTextPrimary

/**
 * The size parameter sets both the circle's diameter and the fallback letter's font size. A name
 * that is empty or all whitespace gives empty text, so the circle stays plain.
 */
@Composable
fun ChannelAvatar(
    channelName: String,
    avatarUrl: String,
    size: Dp = 36.dp,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied before the size. Clipping comes before the background, so
    // the chip colour fills only the circle and the image is cut to it as well.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(YtChipSurface),
        contentAlignment = Alignment.Center
    ) {
        // A blank or whitespace-only URL counts as missing and falls back to the letter.
        if (avatarUrl.isNotBlank()) {
            // Crop scales the image to cover the whole circle, cutting off any overflow. No
            // placeholder is set, so the chip background shows until the image draws.
            AsyncImage(
                model = avatarUrl,
                contentDescription = channelName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // The letter scales with the circle: 34 dp gives about 15 sp.
            Text(
                text = channelName.trim().take(1).uppercase(),
                color = YtTextPrimary,
                fontSize = (size.value * 0.45f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
