/*
 * Draws an animated world-map banner from a dot-matrix artwork description that is stored as a raw
 * JSON resource. The composable decodes the artwork once per context, drives a frame clock from a
 * LaunchedEffect, picks colors by system theme, and then paints one Canvas in a fixed order:
 * background gradient, curved routes, map dots, then glowing nodes on top. All positions pass
 * through mapPoint, which places normalized 0..1 coordinates inside a map rectangle derived from
 * the canvas width. Routes and their moving glints both call cubicRoute with the same arguments,
 * so a glint always lies on its drawn curve. scanPositionAt and routeWaveAt turn the shared time
 * in seconds into cyclic 0..1 values. parseHexColor separately turns six-digit hex text into an
 * opaque Color.
 */
package com.zalvifen.v2ray

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.Json
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sqrt

private const val DEFAULT_BANNER_ASPECT_RATIO = 1.9743f
private const val MAP_CENTER_Y = 0.5f
private const val MAP_WIDTH_FRACTION = 1.0f
private const val MAP_ASPECT_COMPRESSION = 1.0f

/**
 * Unknown keys in the resource are skipped rather than failing decoding, so the JSON may carry
 * fields the artwork classes do not declare.
 */
private val DotMatrixArtworkJson = Json {
    ignoreUnknownKeys = true
}

@Composable
fun HomeDotMatrixBanner(
    modifier: Modifier = Modifier,
    minHeight: Dp = 210.dp,
    maxHeight: Dp = 365.dp,
    connected: Boolean = false
) {
    val context = LocalContext.current
    // Keyed on context, the resource is read and decoded on first composition and again only when
    // the context changes; malformed JSON throws here, during composition.
    val artwork = remember(context) {
        val json = context.resources
            .openRawResource(R.raw.world_map_dotmatrix)
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        DotMatrixArtworkJson.decodeFromString(WorldMapDotMatrixArtwork.serializer(), json)
    }

    // Holds the absolute frame-clock time, not the time elapsed since the banner appeared. It is
    // read only inside the Canvas draw lambda.
    val animationTimeMillis = remember { mutableLongStateOf(0L) }
    // This runs for as long as the banner stays composed. Writing the frame time every frame
    // invalidates the Canvas so it redraws. As an infinite animation it is paused where an
    // InfiniteAnimationPolicy says so (UI tests), which would otherwise never see the UI idle.
    LaunchedEffect(Unit) {
        // Each call to withInfiniteAnimationFrameMillis waits for a single frame, so the loop is
        // what keeps the clock advancing.
        while (true) {
            withInfiniteAnimationFrameMillis { frameTimeMillis ->
                animationTimeMillis.longValue = frameTimeMillis
            }
        }
    }

    val isDarkTheme = isSystemInDarkTheme()
    val mapLineColor = if (isDarkTheme) Color(0xFF8FD5FF) else Color(0xFF2196F3)
    // In the light theme the dot color comes from the artwork's own dot style, while every other
    // color is fixed per theme.
    val mapDotColor = if (isDarkTheme) {
        Color(0xFF7C8CFF)
    } else {
        artwork.dotStyle.activeColor
    }
    val worldGlowColor = if (isDarkTheme) Color(0xFF3554FF) else Color(0xFF4D6CFF)
    val worldNodeColor = if (isDarkTheme) Color(0xFFF8FBFF) else Color(0xFF245BFF)
    val aspectRatio = artwork.canvas.activeAspectRatio
    // With MAP_ASPECT_COMPRESSION at 1.0 this equals the artwork ratio. For a ratio of 2.0 and a
    // width of 800 dp the box would be 400 dp tall, but heightIn then clamps it to 365 dp.
    val compressedAspectRatio = aspectRatio * MAP_ASPECT_COMPRESSION

    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(compressedAspectRatio)
            .heightIn(min = minHeight, max = maxHeight),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // mapHeight always follows the width and the artwork ratio, not the canvas height. For
            // example, at a 1000 px width with ratio 2 the map is 500 px tall; on a 460 px canvas,
            // mapTop = 230 - 250 = -20, so the map is centered and extends slightly past the top
            // and bottom.
            val mapWidth = size.width * MAP_WIDTH_FRACTION
            val mapHeight = mapWidth / compressedAspectRatio
            val mapLeft = (size.width - mapWidth) / 2f
            val mapTop = size.height * MAP_CENTER_Y - mapHeight / 2f
            val mapOrigin = Offset(mapLeft, mapTop)
            // The coercion applies to originalHeight alone, which guards against dividing by zero.
            // For example, originalHeight 400 and mapHeight 500 give dotScale 1.25, which converts
            // artwork units to canvas pixels.
            val dotScale = mapHeight / artwork.canvas.originalHeight
                .coerceAtLeast(1f)
            val animationSeconds = animationTimeMillis.longValue / 1_000f
            // Later draws paint over earlier ones, so nodes sit above dots and dots sit above
            // routes.
            drawWorldMapBackground()
            drawWorldMapRoutes(
                artwork = artwork,
                mapOrigin = mapOrigin,
                mapWidth = mapWidth,
                mapHeight = mapHeight,
                mapLineColor = mapLineColor,
                animationSeconds = animationSeconds,
                connected = connected
            )
            drawWorldMapDots(
                artwork = artwork,
                mapOrigin = mapOrigin,
                mapWidth = mapWidth,
                mapHeight = mapHeight,
                dotScale = dotScale,
                dotColor = mapDotColor
            )
            drawWorldMapGlowNodes(
                artwork = artwork,
                animationSeconds = animationSeconds,
                mapOrigin = mapOrigin,
                mapWidth = mapWidth,
                mapHeight = mapHeight,
                dotScale = dotScale,
                glowColor = worldGlowColor,
                lineColor = mapLineColor,
                nodeColor = worldNodeColor,
                connected = connected
            )
        }
    }
}

/**
 * The gradient spans the whole canvas rather than just the map rectangle, with a faint tint in the
 * middle fading to transparent at the top and bottom.
 */
private fun DrawScope.drawWorldMapBackground() {
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                Color.Transparent,
                Color(0x10DDEBFF),
                Color.Transparent
            ),
            startY = 0f,
            endY = size.height
        )
    )
}

private fun DrawScope.drawWorldMapDots(
    artwork: WorldMapDotMatrixArtwork,
    mapOrigin: Offset,
    mapWidth: Float,
    mapHeight: Float,
    dotScale: Float,
    dotColor: Color
) {
    val baseDotSize = (artwork.dotStyle.defaultSize * dotScale * 2.9f)
    val mapOpacity = artwork.map.opacity.coerceIn(0f, 1f)
    artwork.dots.forEach { dot ->
        val center = mapPoint(
            x = dot.x,
            y = dot.y,
            mapOrigin = mapOrigin,
            mapWidth = mapWidth,
            mapHeight = mapHeight
        )
        // A missing per-dot size falls back to the style default, and the result is clamped to
        // 1.7..3.55 px. For example, size 0.5 with dotScale 1.25 gives 0.5 * 1.25 * 2.9 = 1.81 px.
        val size = ((dot.size ?: artwork.dotStyle.defaultSize) * dotScale * 2.9f)
            .coerceIn(1.7f, 3.55f)
        // Dot alpha is the dot's own alpha times the map opacity, kept within 0.24..0.96. For
        // example, 0.5 * 0.4 = 0.2 is raised to 0.24.
        drawCircle(
            color = dotColor.copy(
                alpha = (dot.alpha * mapOpacity).coerceIn(0.24f, 0.96f)
            ),
            radius = size.takeIf { it > 0f } ?: baseDotSize,
            center = center
        )
    }
}

private fun DrawScope.drawWorldMapRoutes(
    artwork: WorldMapDotMatrixArtwork,
    mapOrigin: Offset,
    mapWidth: Float,
    mapHeight: Float,
    mapLineColor: Color,
    animationSeconds: Float,
    connected: Boolean
) {
    // from and to are indices into glowNodes, and a connection with an out-of-range index is
    // skipped without drawing.
    artwork.connections.forEachIndexed { connectionIndex, connection ->
        val fromNode = artwork.glowNodes.getOrNull(connection.from) ?: return@forEachIndexed
        val toNode = artwork.glowNodes.getOrNull(connection.to) ?: return@forEachIndexed
        // A non-positive per-connection duration falls back to the animation-wide scan duration.
        val scanDuration = connection.scan.duration
            .takeIf { it > 0f }
            ?: artwork.animation.connectionScan.duration
        // While disconnected, the base opacity (or the idle opacity, with the animation default as
        // fallback) is clamped to 0.025..0.085. Once connected, takeUnless yields null and the
        // opacity becomes max(opacity * 0.62, activeOpacity * 0.42) clamped to 0.08..0.28. For
        // example, 0.3 and 0.5 give max(0.186, 0.21) = 0.21.
        val routeOpacity = (
            if (connection.visible) {
                connection.opacity
            } else {
                connection.idleOpacity
                    ?: artwork.animation.connectionScan.idleOpacity
            }
            ).let { baseOpacity ->
            baseOpacity.coerceIn(0.025f, 0.085f).takeUnless { connected }
                ?: max(
                    connection.opacity * 0.62f,
                    artwork.animation.connectionScan.activeOpacity * 0.42f
                ).coerceIn(0.08f, 0.28f)
        }
        // This picks one of three bow amounts, 0.13, 0.165 or 0.20, from the truncated (index +
        // phase * 10) mod 3. For example, index 4 with phase 0.25 gives 6.5, which truncates to 6,
        // and 6 mod 3 = 0 gives 0.13. A negative sum yields a negative remainder and therefore a
        // smaller curve.
        val routeCurve = 0.13f + ((connectionIndex + connection.phase * 10f).toInt() % 3) * 0.035f
        // Alternating by index parity bends neighbouring routes to opposite sides.
        val flipCurve = connectionIndex % 2 == 0
        val fromPoint = mapPoint(
            x = fromNode.x,
            y = fromNode.y,
            mapOrigin = mapOrigin,
            mapWidth = mapWidth,
            mapHeight = mapHeight
        )
        val toPoint = mapPoint(
            x = toNode.x,
            y = toNode.y,
            mapOrigin = mapOrigin,
            mapWidth = mapWidth,
            mapHeight = mapHeight
        )
        drawCurvedConnection(
            color = mapLineColor.copy(alpha = routeOpacity),
            start = fromPoint,
            end = toPoint,
            strokeWidth = (
                if (connected) {
                    connection.width.coerceAtLeast(0.4f) * 1.18f
                } else {
                    connection.width.coerceAtLeast(0.4f) * 0.94f
                }
                ) * density,
            curve = routeCurve,
            flip = flipCurve
        )
        // Glints appear only while connected. Position and wave share the same period, but the
        // wave is offset by phase plus delay, so brightness is not tied to where the glint is on
        // the route.
        if (connected && connection.scan.enabled) {
            val position = scanPositionAt(
                timeSeconds = animationSeconds,
                delay = connection.scan.delay,
                duration = scanDuration
            )
            val wave = routeWaveAt(
                timeSeconds = animationSeconds,
                phase = connection.phase + connection.scan.delay,
                duration = scanDuration
            )
            drawRouteGlint(
                mapLineColor = mapLineColor,
                start = fromPoint,
                end = toPoint,
                curve = routeCurve,
                flip = flipCurve,
                position = position,
                wave = wave,
                strokeWidth = max(
                    1.2f,
                    connection.width * 2.25f
                ) * density,
                opacity = connection.scan.opacity.coerceIn(0f, 0.44f)
            )
        }
    }
}

private fun DrawScope.drawWorldMapGlowNodes(
    artwork: WorldMapDotMatrixArtwork,
    animationSeconds: Float,
    mapOrigin: Offset,
    mapWidth: Float,
    mapHeight: Float,
    dotScale: Float,
    glowColor: Color,
    lineColor: Color,
    nodeColor: Color,
    connected: Boolean
) {
    artwork.glowNodes.forEach { node ->
        val pulse = node.pulse
        val cycleTime = pulse.waveAt(animationSeconds)
        val glow = pulse.phaseAt(animationSeconds)
        // With the pulse disabled, fade stays at 1, and ringAlpha below then takes fixed values
        // instead of fading.
        val fade = if (pulse.enabled) {
            (1f - glow).coerceIn(0f, 1f)
        } else {
            1f
        }
        val dotAlpha = pulse.alphaAt(cycleTime)
            .coerceIn(0.18f, 1f)
        val pulseScale = pulse.scaleAt(cycleTime)
            .coerceIn(0.90f, 1.25f)
        // Any tier other than the two named strings, including a misspelled one, gets the lowest
        // rate, 0.56.
        val hubRate = when (node.tier) {
            "major_hub" -> 1.0f
            "regional" -> 0.72f
            else -> 0.56f
        }
        val baseAlpha = if (node.core) 0.96f else 0.60f
        // Core and non-core nodes clamp into different bands. For example, a raw value of 0.2 on a
        // regional node gives 0.144, which a core node keeps but a non-core node caps at 0.13.
        val glowAlpha = (pulse.glowAlphaAt(cycleTime) * hubRate)
            .coerceIn(if (node.core) 0.085f else 0.038f, if (node.core) 0.30f else 0.13f)
        // The pulse radius is treated as dp with a floor of 10 for core and 6 for other nodes. For
        // example, 8 dp at density 2 gives 16 px * 0.76 = 12.16 px for a non-core node, and a core
        // node rises to 10 dp, giving 20 px * 1.02 = 20.4 px.
        val minGlow = with(this) {
            pulse.glowRadiusAt(cycleTime)
                .coerceAtLeast(if (node.core) 10f else 6f)
                .dp
                .toPx()
                .times(if (node.core) 1.02f else 0.76f)
        }
        val connectionActiveRate = if (connected && node.core) 1.08f else 1.0f
        val center = mapPoint(
            x = node.x,
            y = node.y,
            mapOrigin = mapOrigin,
            mapWidth = mapWidth,
            mapHeight = mapHeight
        )
        // Node radius is expressed in pixels, clamped so nodes stay visible yet small at any map
        // scale.
        val baseRadius = (node.radius * dotScale * 2.35f)
            .coerceIn(4.2f, 10.5f)
        val nodeRadius = ((if (node.core) 0.64f else 0.46f) * baseRadius * pulseScale)
            .coerceAtLeast(if (node.core) 4.0f else 2.8f)
        // Because baseRadius is at least 4.2, the second term is the larger one. For example,
        // baseRadius 6 gives max(4.68, 6.8) = 6.8.
        val nodeRing = max(
            baseRadius * if (node.core) 0.78f else 0.64f,
            baseRadius + 0.8f
        )
        // The floor keeps the outer radius at least 3.2 px beyond nodeRing, so the expanding ring
        // always has room to grow.
        val outerFieldGlowRadius = max(
            with(this) {
                pulse.glowRadius.max
                    .dp
                    .toPx()
                    .times(connectionActiveRate)
                    .times(if (node.core) 0.72f else 0.58f)
            },
            3.2f + nodeRing
        )
        // The ring expands from the node towards the outer glow radius as the pulse progresses.
        val outerRingGlow = nodeRing + (outerFieldGlowRadius - nodeRing) * glow
        // Squaring fade dims the ring faster as it expands. For example, fade 0.5 on a core node
        // gives 0.25 * 0.34 = 0.085.
        val ringAlpha = if (pulse.enabled) {
            (fade * fade * if (node.core) 0.34f else 0.18f).coerceIn(0f, 0.34f)
        } else {
            if (node.core) 0.12f else 0.07f
        }
        // The halo reaches 1.7 times the inner glow radius and is drawn first, so the inner glow,
        // body, highlight and ring stack over it.
        val haloRadius = 1.7f * minGlow * connectionActiveRate
        val haloBrush = Brush.radialGradient(
            colors = listOf(
                glowColor.copy(alpha = 0.34f * glowAlpha * baseAlpha),
                lineColor.copy(alpha = glowAlpha * 0.18f * baseAlpha),
                Color.Transparent
            ),
            center = center,
            radius = haloRadius
        )
        drawCircle(
            brush = haloBrush,
            radius = haloRadius,
            center = center
        )
        val brush = Brush.radialGradient(
            colors = listOf(
                nodeColor.copy(alpha = glowAlpha * 1f),
                lineColor.copy(alpha = glowAlpha * 0.7f),
                glowColor.copy(alpha = glowAlpha * 0.36f),
                Color.Transparent
            ),
            center = center,
            radius = minGlow * connectionActiveRate
        )
        drawCircle(
            brush = brush,
            radius = minGlow * connectionActiveRate,
            center = center
        )
        drawCircle(
            color = nodeColor.copy(alpha = (dotAlpha * if (node.core) 1f else 0.72f).coerceIn(0f, 1f)),
            radius = nodeRadius,
            center = center
        )
        // The white highlight is 38% of the node radius but never smaller than 1.5 px.
        drawCircle(
            color = Color.White.copy(alpha = (dotAlpha * if (node.core) 0.96f else 0.74f).coerceIn(0f, 0.98f)),
            radius = (nodeRadius * 0.38f).coerceAtLeast(1.5f),
            center = center
        )
        drawCircle(
            color = lineColor.copy(alpha = ringAlpha),
            radius = outerRingGlow,
            center = center,
            style = Stroke(width = (if (node.core) 0.88f else 0.58f) * density)
        )
    }
}

private fun DrawScope.drawCurvedConnection(
    color: Color,
    start: Offset,
    end: Offset,
    strokeWidth: Float,
    curve: Float,
    flip: Boolean
) {
    // Using cubicRoute here, with the same inputs drawRouteGlint receives, keeps each glint on
    // this path.
    val route = cubicRoute(start = start, end = end, curve = curve, flip = flip)
    val path = Path().apply {
        moveTo(route.p0.x, route.p0.y)
        cubicTo(
            route.p1.x,
            route.p1.y,
            route.p2.x,
            route.p2.y,
            route.p3.x,
            route.p3.y
        )
    }

    drawPath(
        path = path,
        color = color,
        style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
    )
}

private fun DrawScope.drawRouteGlint(
    mapLineColor: Color,
    start: Offset,
    end: Offset,
    curve: Float,
    flip: Boolean,
    position: Float,
    wave: Float,
    strokeWidth: Float,
    opacity: Float
) {
    val route = cubicRoute(start = start, end = end, curve = curve, flip = flip)
    val center = cubicPoint(route = route, progress = position)
    // The tangent is sampled 0.052 behind and 0.026 ahead of the position. Near the ends the clamp
    // shortens this span, and if both samples coincide the length falls back to 1, giving a zero
    // direction so the streak collapses onto the center.
    val previous = cubicPoint(route = route, progress = (position - 0.052f).coerceIn(0f, 1f))
    val next = cubicPoint(route = route, progress = (position + 0.026f).coerceIn(0f, 1f))
    val directionX = next.x - previous.x
    val directionY = next.y - previous.y
    val directionLength = sqrt(directionX * directionX + directionY * directionY)
        .takeIf { it > 0.001f } ?: 1f
    val unitX = directionX / directionLength
    val unitY = directionY / directionLength
    // The streak trails 8.5 units behind the glint and leads 3.5 units ahead, both scaled by
    // density.
    val tailLength = density * 8.5f
    val headLength = density * 3.5f
    val streakStart = Offset(
        x = center.x - unitX * tailLength,
        y = center.y - unitY * tailLength
    )
    val streakEnd = Offset(
        x = center.x + unitX * headLength,
        y = center.y + unitY * headLength
    )
    // Since opacity arrives capped at 0.44, a full wave gives 0.88 * 0.44 = 0.387, which is
    // clamped to 0.34.
    val alpha = ((0.64f + wave * 0.24f) * opacity).coerceIn(0f, 0.34f)

    drawLine(
        color = mapLineColor.copy(alpha = alpha * 0.52f),
        start = streakStart,
        end = streakEnd,
        strokeWidth = strokeWidth * 0.72f,
        cap = StrokeCap.Round
    )
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                Color.White.copy(alpha = alpha * 0.95f),
                mapLineColor.copy(alpha = alpha * 0.70f),
                mapLineColor.copy(alpha = alpha * 0.18f),
                Color.Transparent
            ),
            center = center,
            radius = strokeWidth * 2.45f
        ),
        radius = strokeWidth * 2.45f,
        center = center
    )
    drawCircle(
        color = Color.White.copy(alpha = alpha.coerceIn(0f, 0.78f)),
        radius = max(1.25f, strokeWidth * 0.36f),
        center = center
    )
}

private fun cubicRoute(
    start: Offset,
    end: Offset,
    curve: Float,
    flip: Boolean
): CubicRoute {
    // Control points are offset along the perpendicular (-dy, dx) in opposite directions,
    // producing an S-bend. For example, from (0,0) to (100,0) with curve 0.13 and flip true, p1 =
    // (34, 13) and p2 = (68, -13).
    val dx = end.x - start.x
    val dy = end.y - start.y
    val direction = if (flip) 1f else -1f
    val curveX = -dy * curve * direction
    val curveY = dx * curve * direction
    val firstControl = Offset(
        x = start.x + dx * 0.34f + curveX,
        y = start.y + dy * 0.18f + curveY
    )
    val secondControl = Offset(
        x = start.x + dx * 0.68f - curveX,
        y = start.y + dy * 0.82f - curveY
    )

    return CubicRoute(
        p0 = start,
        p1 = firstControl,
        p2 = secondControl,
        p3 = end
    )
}

private fun cubicPoint(route: CubicRoute, progress: Float): Offset {
    // These are Bernstein weights that sum to 1, so progress 0 returns p0 and progress 1 returns
    // p3; clamping keeps values outside the range at the endpoints.
    val safeProgress = progress.coerceIn(0f, 1f)
    val inverse = 1f - safeProgress
    val inverse2 = inverse * inverse
    val inverse3 = inverse2 * inverse
    val progress2 = safeProgress * safeProgress
    val progress3 = progress2 * safeProgress

    val omega0 = inverse3
    val omega1 = 3f * inverse2 * safeProgress
    val omega2 = 3f * inverse * progress2
    val omega3 = progress3

    return Offset(
        x = route.p0.x * omega0 +
                route.p1.x * omega1 +
                route.p2.x * omega2 +
                route.p3.x * omega3,
        y = route.p0.y * omega0 +
                route.p1.y * omega1 +
                route.p2.y * omega2 +
                route.p3.y * omega3
    )
}

private fun routeWaveAt(
    timeSeconds: Float,
    phase: Float,
    duration: Float
): Float {
    // Kotlin's % keeps the sign of the dividend, which the next line corrects for times before the
    // phase. The duration is floored at 1.2 s.
    val cyclicProgress = ((timeSeconds - phase) / duration.coerceAtLeast(1.2f)) % 1f
    val adjustedProgress = if (cyclicProgress < 0f) cyclicProgress + 1f else cyclicProgress
    // This raised cosine is 0 at the start of each cycle and 1 at the middle. For example,
    // progress 0.25 gives 0.5.
    val wave = 0.5f - cos(adjustedProgress * PI.toFloat() * 2f) * 0.5f
    return wave.coerceIn(0f, 1f)
}

private fun scanPositionAt(
    timeSeconds: Float,
    delay: Float,
    duration: Float
): Float {
    // This is a sawtooth that repeats every duration. For example, time 5, delay 1 and duration 3
    // give 4 / 3 % 1 = 0.333.
    val cyclicProgress = ((timeSeconds - delay) / duration.coerceAtLeast(1.2f)) % 1f
    return if (cyclicProgress < 0f) cyclicProgress + 1f else cyclicProgress
}

private fun mapPoint(
    x: Float,
    y: Float,
    mapOrigin: Offset,
    mapWidth: Float,
    mapHeight: Float
): Offset = Offset(
    x = mapOrigin.x + x.coerceIn(0f, 1f) * mapWidth,
    y = mapOrigin.y + y.coerceIn(0f, 1f) * mapHeight
)

internal fun parseHexColor(value: String): Color? {
    // A leading # is optional, only exactly six remaining characters are accepted, and the alpha
    // is forced to fully opaque; any other length or a non-hex character returns null.
    val cleanValue = value.removePrefix("#")
    if (cleanValue.length != 6) {
        return null
    }

    return cleanValue.toLongOrNull(16)
        ?.let { rgb -> Color(0xFF000000L or rgb) }
}
