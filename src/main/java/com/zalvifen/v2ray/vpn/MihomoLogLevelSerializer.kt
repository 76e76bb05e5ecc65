/*
 * Converts MihomoLogLevel to and from a single string, with lenient parsing that falls back to
 * Error.
 */
package com.zalvifen.v2ray.vpn

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object MihomoLogLevelSerializer : KSerializer<MihomoLogLevel> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("MihomoLogLevel", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: MihomoLogLevel) {
        // Writes the enum name ("Error" or "Info"); deserialize lowercases input, so these values
        // read back correctly.
        encoder.encodeString(value.name)
    }

    /**
     * Trims and lowercases before matching: " INFO " or "debug" give Info, while "warning" or an
     * empty string give Error.
     */
    override fun deserialize(decoder: Decoder): MihomoLogLevel =
        when (decoder.decodeString().trim().lowercase()) {
            "info", "debug" -> MihomoLogLevel.Info
            else -> MihomoLogLevel.Error
        }
}
