package com.dorvefen.app.data

import com.google.firebase.Firebase
import com.google.firebase.ai.Chat
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.content
import kotlinx.coroutines.withTimeout

/** The Pookie AI model: a chat session for the AI overlay and single replies for the support chat. */
class DorvefenAiRepository {

    private val instruction = content("system") {
        text("You are Pookie AI, the friendly assistant inside the Pookie Chat app. Answer briefly and kindly.")
    }

    private val model by lazy {
        Firebase.ai(backend = GenerativeBackend.googleAI()).generativeModel("gemini-2.5-flash", systemInstruction = instruction)
    }

    fun startChatSession(history: List<Content>): Chat = model.startChat(history)

    /** One request with the recent turns written into the prompt, for when the stream gave nothing. */
    suspend fun generateServerFallbackReply(text: String, history: List<AiChatMessage>, userDisplayName: String): String {
        val transcript = history.joinToString("\n") { (if (it.isFromUser) "User: " else "Pookie AI: ") + it.text }
        val prompt = buildString {
            if (userDisplayName.isNotBlank()) append("[User name: $userDisplayName]\n")
            if (transcript.isNotBlank()) append(transcript).append('\n')
            append(text)
        }
        return withTimeout(25000L) { model.generateContent(prompt) }.text?.trim().orEmpty()
    }

    suspend fun generateSingleReply(prompt: String, userName: String): String =
        withTimeout(25000L) { model.generateContent("[User name: $userName]\n$prompt") }.text?.trim().orEmpty()
}
