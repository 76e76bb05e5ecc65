/*
 * Converts JsonValue to and from the kotlinx JsonElement tree, so any format that handles
 * JsonElement can read and write it. Decoding reads a whole JsonElement first and then maps it
 * recursively into JsonValue cases, while encoding maps the value back to a JsonElement and hands
 * it to that element's serializer.
 */
package com.zalvifen.v2ray.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Serializes [JsonValue] by going through [JsonElement]. */
object JsonValueSerializer : KSerializer<JsonValue> {
    /**
     * The descriptor is built with no elements, so the actual wire shape comes from
     * JsonElement.serializer.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("JsonValue")

    override fun deserialize(decoder: Decoder): JsonValue {
        val element = decoder.decodeSerializableValue(JsonElement.serializer())
        return element.toJsonValue()
    }

    override fun serialize(encoder: Encoder, value: JsonValue) {
        encoder.encodeSerializableValue(JsonElement.serializer(), value.toJsonElement())
    }

    private fun JsonElement.toJsonValue(): JsonValue = when (this) {
        JsonNull -> JsonValue.Null
        is JsonPrimitive -> when {
            // Quoted strings are checked first, so a quoted "true" or "12" stays a StringValue.
            isString -> JsonValue.StringValue(content)
            // An unquoted true becomes BooleanValue(true).
            booleanOrNull != null -> JsonValue.BooleanValue(booleanOrNull!!)
            // The number keeps its source text, so 1.50 becomes NumberValue("1.50") with no
            // rounding.
            numberOrNull != null -> JsonValue.NumberValue(numberOrNull!!)
            else -> throw SerializationException("Unsupported JSON primitive")
        }
        is JsonArray -> JsonValue.ArrayValue(map { it.toJsonValue() })
        is JsonObject -> JsonValue.ObjectValue(mapValues { it.value.toJsonValue() })
    }
}

/** The number's original text, or null when the primitive is not a number. */
private val JsonPrimitive.numberOrNull: String?
    get() = content.takeIf { !isString && it.toDoubleOrNull() != null }
