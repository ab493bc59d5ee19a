// Stand-in for the app's reader of models' JSON replies.
package com.altatix.ai

import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

object ModelJson {
    private val mapper = JsonMapper()

    /** The JSON object a reply holds, taken from its first `{` to its last `}`, or null. */
    fun read(reply: String): JsonNode? {
        val start = reply.indexOf('{')
        val end = reply.lastIndexOf('}')
        if (start < 0 || end < start) return null
        return try {
            mapper.readTree(reply.substring(start, end + 1)).takeIf { it.isObject }
        } catch (e: JacksonException) {
            null
        }
    }

    /** The elements of the array [name] of [node]; none when it is missing or not an array. */
    fun array(node: JsonNode, name: String): List<JsonNode> =
        node.get(name)?.takeIf { it.isArray }?.toList().orEmpty()

    /** The string [name] of [node], or null when it is missing or not a string. */
    fun string(node: JsonNode, name: String): String? =
        node.get(name)?.takeIf { it.isString }?.stringValue()
}
