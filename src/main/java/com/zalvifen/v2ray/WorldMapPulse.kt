/*
 * Turns elapsed time into a repeating pulse and maps it onto alpha, scale, glow radius and glow
 * alpha ranges, with kotlinx serialization settings. Callers take phaseAt or waveAt, then feed
 * that wave to the *At mappers. When disabled, phase and wave stay 0.
 */
package com.zalvifen.v2ray

import kotlin.math.PI
import kotlin.math.cos
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorldMapPulse(
    val enabled: Boolean = true,
    val min: Float? = null,
    val max: Float? = null,
    val duration: Float = 3.4f,
    val delay: Float = 0f,
    val alpha: WorldMapRange? = null,
    val scale: WorldMapRange = WorldMapRange(1f, 1f),
    @SerialName("glow_radius") val glowRadius: WorldMapRange = WorldMapRange(4f, 4f),
    @SerialName("glow_alpha") val glowAlpha: WorldMapRange = WorldMapRange(0.06f, 0.06f),
) {
    /**
     * An explicit alpha wins; otherwise min and max default to 0.6 and 1.
     */
    private val alphaRange: WorldMapRange
        get() = alpha ?: WorldMapRange(min ?: 0.6f, max ?: 1f)

    fun waveAt(timeSeconds: Float): Float {
        if (!enabled) return 0f
        val progress = phaseAt(timeSeconds)
        // Raised cosine: phase 0 gives 0, 0.5 gives 1, then back toward 0.
        val wave = (1f - cos(progress * PI.toFloat() * 2f)) / 2f
        return wave.coerceIn(0f, 1f)
    }

    fun phaseAt(timeSeconds: Float): Float {
        if (!enabled) return 0f
        // The 2.5-second floor also keeps zero or negative durations out of the division.
        val safeDuration = duration.coerceAtLeast(2.5f)
        // Example: time 5, delay 0, duration 3.4 gives 1.4706 % 1 = 0.4706.
        val progress = ((timeSeconds - delay) / safeDuration) % 1f
        // Wrap negative remainders (time before the delay) into [0, 1)
        return if (progress < 0f) progress + 1f else progress
    }

    fun alphaAt(wave: Float): Float = alphaRange.valueAt(wave)

    fun scaleAt(wave: Float): Float = scale.valueAt(wave)

    fun glowRadiusAt(wave: Float): Float = glowRadius.valueAt(wave)

    fun glowAlphaAt(wave: Float): Float = glowAlpha.valueAt(wave)
}
