/*
 * Lays out a full-screen content surface that slides left by a menu width, uncovering the menu
 * drawn beneath it. One Animatable holds the horizontal offset, from 0 (closed) to minus the menu
 * width in pixels (open). An effect drives it from the caller's open flag, drags move it directly,
 * and releasing a drag settles it and reports the result through onOpenChange. The caller owns the
 * open state.
 */
package com.zalvifen.v2ray

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Upper bound on the menu width, so wide screens don't get an oversized menu.
 */
private val MaxSlideMenuWidth = 520.dp

@Composable
fun WahooSlideMenuScaffold(
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    menuWidthFraction: Float = .67f,
    menu: @Composable BoxScope.(Dp) -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val scope = rememberCoroutineScope()
        // The fraction is clamped to 0.1–0.9 before the cap applies. For example, 400dp × 0.67 =
        // 268dp, while 1000dp × 0.67 = 670dp is capped to 520dp.
        val menuWidth = (maxWidth * menuWidthFraction.coerceIn(.1f, .9f)).coerceAtMost(MaxSlideMenuWidth)
        val menuPx = with(density) { menuWidth.toPx() }
        val offsetX = remember { Animatable(0f) }

        // Re-runs when open, the width or enabled changes. Being disabled always animates back to
        // 0.
        LaunchedEffect(open, menuPx, enabled) {
            offsetX.animateTo(if (open && enabled) -menuPx else 0f, animationSpec = tween(260))
        }
        // Close the menu whenever it gets disabled.
        LaunchedEffect(enabled) {
            if (!enabled) {
                // Keeps the caller's open state in step with the forced close above.
                onOpenChange(false)
            }
        }

        Box(Modifier.fillMaxSize()) {
            if (enabled) {
                menu(menuWidth)
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxSize()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .then(if (offsetX.value < -1f) Modifier.shadow(18.dp) else Modifier)
                .pointerInput(enabled, menuPx) {
                    if (enabled && menuPx > 0) {
                        // On release or cancel, the menu settles open if the surface is past 32%
                        // of the menu width. With menuPx = 600, that means an offset of −192 or
                        // less.
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                val target = offsetX.value <= -menuPx * .32f
                                onOpenChange(target)
                                scope.launch {
                                    offsetX.animateTo(if (target) -menuPx else 0f, tween(220))
                                }
                            },
                            onDragCancel = {
                                val target = offsetX.value <= -menuPx * .32f
                                onOpenChange(target)
                                scope.launch {
                                    offsetX.animateTo(if (target) -menuPx else 0f, tween(220))
                                }
                            }
                        ) { change, drag ->
                            change.consume()
                            // Clamping stops the surface from moving right of rest or past the
                            // full menu width.
                            val next = (offsetX.value + drag).coerceIn(-menuPx, 0f)
                            scope.launch {
                                // snapTo suspends, so each drag step is launched in the remembered
                                // scope.
                                offsetX.snapTo(next)
                            }
                        }
                    }
                },
            color = MaterialTheme.colorScheme.background,
            tonalElevation = 0.dp
        ) {
            Box(Modifier.fillMaxSize()) {
                content()
            }
        }

        if (open && enabled) {
            // An overlay that moves with the surface, so a tap on the still-visible content closes
            // the menu.
            Box(
                Modifier
                    .fillMaxSize()
                    .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                    .clickable { onOpenChange(false) }
            )
        }
    }
}
