// Stand-in for Firebase AI Logic (com.google.firebase.ai): a plain local "model" with no network;
// its reply is built from the last user message and streamed in a few chunks.
package com.google.firebase.ai

import com.google.firebase.Firebase
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.TextPart
import com.google.firebase.ai.type.content
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class FirebaseAI internal constructor() {
    fun generativeModel(modelName: String, systemInstruction: Content? = null): GenerativeModel = GenerativeModel(modelName)
}

@Suppress("UNUSED_PARAMETER")
fun Firebase.ai(backend: GenerativeBackend = GenerativeBackend.googleAI()): FirebaseAI = FirebaseAI()

/** Whether the model service can be reached; false stands for a network without it (every request then throws). */
object FirebaseAIService {
    @Volatile var reachable: Boolean = true
}

class GenerativeModel internal constructor(val modelName: String) {
    suspend fun generateContent(prompt: String): GenerateContentResponse = GenerateContentResponse(reply(prompt, 0))

    suspend fun generateContent(vararg prompt: Content): GenerateContentResponse =
        GenerateContentResponse(reply(prompt.lastOrNull { it.role == "user" }?.plainText().orEmpty(), prompt.size - 1))

    fun startChat(history: List<Content> = emptyList()): Chat = Chat(this, history.toMutableList())

    /** The stand-in's rule: echo the user's words with a short framing. */
    internal fun reply(prompt: String, earlierTurns: Int): String {
        if (!FirebaseAIService.reachable) throw java.io.IOException("Unable to resolve host firebasevertexai.googleapis.com")
        val said = prompt.trim()
        if (said.isEmpty()) return "I did not catch a message. What would you like to ask?"
        val words = said.split(Regex("\\s+")).size
        val kind = if (said.endsWith("?")) "asked" else "said"
        return "You $kind: \"$said\" ($words ${if (words == 1) "word" else "words"}, after $earlierTurns earlier turns). " +
            "This is the offline stand-in model, so it can only repeat what it was told."
    }
}

class Chat internal constructor(private val model: GenerativeModel, val history: MutableList<Content>) {
    /** Emits the reply in about three chunks, then adds both turns to history. */
    fun sendMessageStream(prompt: String): Flow<GenerateContentResponse> = flow {
        val text = model.reply(prompt, history.size)
        val words = text.split(" ")
        val size = (words.size + 2) / 3
        words.chunked(size).forEachIndexed { i, chunk ->
            emit(GenerateContentResponse((if (i == 0) "" else " ") + chunk.joinToString(" ")))
        }
        history.add(content("user") { text(prompt) })
        history.add(content("model") { text(text) })
    }
}

private fun Content.plainText(): String = parts.filterIsInstance<TextPart>().joinToString("\n") { it.text }
