// Stand-in for the AI provider the user picks in Settings. It reads the prompt FixPrompt writes and
// fixes javac's redundant casts by dropping the cast at the warning's line and column; it skips
// every other warning, saying why.
package com.altatix.ai

import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import tools.jackson.databind.json.JsonMapper

class CastFixingModel : ChatModel {

    private class Asked(val number: Int, val line: Int, val column: Int?, val code: String?)

    override fun doChat(request: ChatRequest): ChatResponse {
        val prompt = request.messages().filterIsInstance<UserMessage>().last().singleText().split("\n")
        val end = prompt.indexOf("Warnings:")
        val lines = prompt.subList(0, end).mapNotNull { NUMBERED.matchEntire(it)?.groupValues?.get(1) }
        // A second request names the warnings whose fixes could not be made: only those are answered.
        val again = prompt.mapNotNull { AGAIN.find(it)?.groupValues?.get(1) }
            .flatMap { it.split(", ").map(String::toInt) }.toSet()
        val asked = prompt.drop(end + 1).mapNotNull { WARNING.matchEntire(it) }
            .map { Asked(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groups[3]?.value?.toInt(), it.groups[4]?.value) }
            .filter { again.isEmpty() || it.number in again }
        val skipped = ArrayList<Map<String, Any>>()
        val fixes = asked.filter { it.code == CAST }.groupBy { it.line }.mapNotNull { (line, casts) ->
            var fixed = lines[line - 1]
            val placed = casts.sortedByDescending { it.column }.filter { cast ->
                val found = cast.column?.let { CAST_TEXT.matchAt(fixed, it - 1) }
                if (found == null) skipped += mapOf("warning" to cast.number, "why" to "No cast stands at that column.")
                else fixed = fixed.removeRange(found.range)
                found != null
            }
            if (placed.isEmpty()) return@mapNotNull null
            // Lines are added below the warning's until the old text is in the file once.
            val text = lines.joinToString("\n")
            var last = line
            while (last < lines.size && text.repeats(lines.subList(line - 1, last))) last++
            val old = lines.subList(line - 1, last)
            mapOf(
                "warnings" to placed.map { it.number },
                "old" to old.joinToString("\n"),
                "new" to (listOf(fixed) + old.drop(1)).joinToString("\n"),
            )
        }
        asked.filter { it.code != CAST }.forEach {
            skipped += mapOf("warning" to it.number, "why" to "Only redundant casts are fixed here, and this is ${it.code ?: "another warning"}.")
        }
        val reply = JsonMapper().writeValueAsString(mapOf("fixes" to fixes, "skipped" to skipped))
        return ChatResponse.builder().aiMessage(AiMessage.from(reply)).build()
    }

    /** Whether [lines], joined, stand in this text more than once. */
    private fun String.repeats(lines: List<String>): Boolean {
        val old = lines.joinToString("\n")
        return indexOf(old, indexOf(old) + 1) >= 0
    }

    private companion object {
        const val CAST = "compiler.warn.redundant.cast"
        val NUMBERED = Regex("""\d+\t(.*)""")
        val WARNING = Regex("""(\d+)\. line (\d+)(?:, column (\d+))?(?: \[([^\]]+)])?: .*""")
        val AGAIN = Regex("""^- warnings ([\d, ]+): """)
        val CAST_TEXT = Regex("""\(\s*[\w.$]+(?:<[^()]*>)?(?:\[])*\s*\)\s*""")
    }
}
