package com.zalvifen.v2ray.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

/**
 * A JSON value kept as a tree, for payloads such as core configs whose schema the app does not
 * model. Numbers keep their original text in [NumberValue.raw].
 */
@Serializable(with = JsonValueSerializer::class)
sealed class JsonValue {
    data class ObjectValue(val value: Map<String, JsonValue>) : JsonValue()

    data class ArrayValue(val value: List<JsonValue>) : JsonValue()

    data class StringValue(val value: String) : JsonValue()

    data class NumberValue(val raw: String) : JsonValue()

    data class BooleanValue(val value: Boolean) : JsonValue()

    data object Null : JsonValue()
}

/** Converts back to a kotlinx.serialization tree; numbers are written with their original text. */
@OptIn(ExperimentalSerializationApi::class)
fun JsonValue.toJsonElement(): JsonElement = when (this) {
    is JsonValue.ObjectValue -> JsonObject(value.mapValues { it.value.toJsonElement() })
    is JsonValue.ArrayValue -> JsonArray(value.map { it.toJsonElement() })
    is JsonValue.StringValue -> JsonPrimitive(value)
    is JsonValue.NumberValue -> JsonUnquotedLiteral(raw)
    is JsonValue.BooleanValue -> JsonPrimitive(value)
    JsonValue.Null -> JsonNull
}
