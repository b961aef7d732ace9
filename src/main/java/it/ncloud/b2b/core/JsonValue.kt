/*
 * Sealed JSON node type with array, null, literal number, string and object cases.
 */
package it.ncloud.b2b.core

sealed class JsonValue {
    class Arr(val items: List<JsonValue>) : JsonValue()
    object Null : JsonValue()
    class Num(val literal: String) : JsonValue()
    class Str(val value: String) : JsonValue()
    class Obj(val fields: Map<String, JsonValue>) : JsonValue()
}
