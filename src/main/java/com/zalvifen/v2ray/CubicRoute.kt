/*
 * Four Compose Offset points, p0 to p3, that together define a cubic route.
 */
package com.zalvifen.v2ray

import androidx.compose.ui.geometry.Offset

internal data class CubicRoute(
    val p0: Offset,
    val p1: Offset,
    val p2: Offset,
    val p3: Offset
)
