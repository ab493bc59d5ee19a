// Stand-in for the app's AI models, which hold the provider the user picked in Settings.
// This one holds one langchain4j ChatModel, or none when AI is off.
package com.altatix.ai

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** A failure of the AI, with a code the app can act on. */
class AiFailure(val code: String, message: String) : RuntimeException(message)

class AiSettings(val available: Boolean)

class AiModels(val model: ChatModel?) {
    val settings = AiSettings(model != null)
}

/** The model picked in Settings. */
class ConfiguredModel(private val model: ChatModel) {
    /** Sends [request] on its way; a cancelled caller interrupts the wait. */
    suspend fun chat(purpose: String, request: ChatRequest, turnId: String?): ChatResponse =
        runInterruptible(Dispatchers.IO) { model.chat(request) }
}

fun AiModels.configured(): ConfiguredModel =
    ConfiguredModel(model ?: throw AiFailure("AI_OFF", "AI is off. Pick a provider in Settings."))
