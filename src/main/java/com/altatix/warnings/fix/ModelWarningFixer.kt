package com.altatix.warnings.fix

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.configured
import com.altatix.ai.ModelJson
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import tools.jackson.databind.JsonNode

/**
 * Asks the configured model for edits that fix the given warnings, and reads its reply
 * into a [FixAnswer].
 */
class ModelWarningFixer(
    private val models: AiModels,
) : WarningFixer {
  override fun ready() {
    if (!models.settings.available) {
      throw AiFailure("AI_OFF", "AI is off, so nothing can write the fixes. Pick a provider in Settings.")
    }
  }

  override suspend fun fix(
    request: FixRequest,
    refused: List<RefusedEdit>,
    turnId: String?,
  ): FixAnswer {
    val asked =
        ChatRequest.builder()
            .messages(
                SystemMessage.from(FixPrompt.SYSTEM),
                UserMessage.from(FixPrompt.input(request, refused)),
            )
            .build()

    // A reply with no text becomes an empty string, and read decides what that gives.
    val reply = models.configured().chat(PURPOSE, asked, turnId).aiMessage().text().orEmpty()

    return read(reply, request.warnings.map(FixWarning::number).toSet())
  }

  companion object {
    /** Purpose passed along with the chat call. */
    const val PURPOSE = "warning-fix"

    /**
     * Reads the reply into a plan this pass trusts: a fix only when its edit is complete
     * and it names at least one warning that was sent, and rows for numbers nobody asked
     * about are dropped outright. A reply that is not JSON gives a failed answer.
     */
    fun read(reply: String, known: Set<Int>): FixAnswer {
      val plan = ModelJson.read(reply) ?: return FixAnswer(failed = true)

      val edits =
          ModelJson.array(plan, "fixes").mapNotNull { fix ->
            val warnings = numbers(fix["warnings"]).filter { it in known }
            val old = ModelJson.string(fix, "old")
            val new = ModelJson.string(fix, "new")
            if (warnings.isEmpty() || old == null || new == null) null
            else FixEdit(warnings, old, new)
          }

      val skipped =
          ModelJson.array(plan, "skipped").mapNotNull { skip ->
            val number = skip["warning"]?.takeIf { it.isIntegralNumber }?.asInt()?.takeIf { it in known }
            // A missing reason still keeps the skip, with a blank reason.
            if (number == null) null else FixSkip(number, ModelJson.string(skip, "why")?.trim().orEmpty())
          }

      return FixAnswer(edits, skipped)
    }

    private fun numbers(node: JsonNode?): List<Int> =
        node?.takeIf { it.isArray }?.mapNotNull { it.takeIf { n -> n.isIntegralNumber }?.asInt() }
            ?: emptyList()
  }
}
