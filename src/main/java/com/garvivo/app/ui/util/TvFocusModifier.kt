/*
 * Turns any composable into a TV-friendly focus target that enlarges with a springy animation,
 * draws a border and tinted background while focused, and fires a click from D-pad, Enter, Space
 * or play/pause keys. A single remembered isFocused flag drives scale, z-order, border and
 * background together. onFocusChanged sits ahead of focusable() in the chain, so it reports that
 * node's state, and onKeyEvent only sees keys while that node or a child holds focus.
 */
package com.garvivo.app.ui.util

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * Modificador extendido para navegación TV.
 * Añade: escalado al focusear (1.1x), borde blanco brillante, resplandor sutil
 * en el card, y manejo de D-pad (DPAD_CENTER, ENTER = acción).
 */
fun Modifier.tvFocusable(
    focusBorderColor: Color = Color.White,
    focusedScale: Float = 1.1f,
    cornerRadius: Dp = 8.dp,
    glowColor: Color = Color.White.copy(alpha = 0.2f),
    onFocus: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null
): Modifier = composed {
    var isFocused by remember { mutableStateOf(false) }

    // With the default 1.1f a 100dp card grows to 110dp; damping 0.5 lets it overshoot slightly
    // before settling.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) focusedScale else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
        label = "tvFocusScale"
    )

    // hasFocus also counts focus held by a child, so a card with focusable content keeps its
    // highlight. The comparison below makes onFocus fire once per gain of focus, not on every
    // repeated event.
    val onFocusChangedCb = remember(onFocus) {
        { state: FocusState ->
            val focused = state.isFocused || state.hasFocus
            if (focused != isFocused) {
                isFocused = focused
                if (focused) onFocus?.invoke()
            }
        }
    }

    // Only KeyDown triggers the action, so one press fires once rather than twice. Returning true
    // consumes the key so parents don't handle it too. The key is consumed even when onClick is
    // null.
    val onKeyEventCb = remember(onClick) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyDown) {
                when (event.key) {
                    Key.DirectionCenter,
                    Key.Enter,
                    Key.NumPadEnter,
                    // SPACE y MEDIA_PLAY_PAUSE también cuentan como acción
                    Key.Spacebar,
                    Key.MediaPlayPause -> {
                        onClick?.invoke()
                        true
                    }
                    else -> false
                }
            } else false
        }
    }

    // Click directo en el card cuando hay onClick
    val clickCb = if (onClick != null) {
        // Remembered so the same source survives recomposition; indication null means touch or
        // mouse clicks draw no ripple.
        val interactionSrc = remember { MutableInteractionSource() }
        val onClickRemember = remember(onClick) { { onClick() } }
        Modifier.clickable(
            interactionSource = interactionSrc,
            indication = null,
            onClick = onClickRemember
        )
    } else Modifier

    // zIndex 20 makes the scaled card draw over its unscaled neighbours at zIndex 1.
    this
        .zIndex(if (isFocused) 20f else 1f)
        .scale(scale)
        .onFocusChanged(onFocusChangedCb)
        .border(
            width = if (isFocused) 3.5.dp else 0.dp,
            color = if (isFocused) focusBorderColor else Color.Transparent,
            shape = RoundedCornerShape(cornerRadius)
        )
        .background(
            color = if (isFocused) glowColor else Color.Transparent,
            shape = RoundedCornerShape(cornerRadius)
        )
        .onKeyEvent(onKeyEventCb)
        .focusable()
        .then(clickCb)
}
