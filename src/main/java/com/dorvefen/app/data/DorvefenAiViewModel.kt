/*
 * Runs an AI chat and exposes the message list and a request state as flows for the UI.
 * sendMessage appends the user's text, then opens a chat session seeded with recent history and
 * streams the reply, publishing the partial text as it arrives. If streaming yields nothing, it
 * asks the repository for a single fallback reply. It then appends the finished reply, or
 * publishes an error.
 */
package com.dorvefen.app.data

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.ai.type.content
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class DorvefenAiViewModel(
    private val aiRepository: DorvefenAiRepository = DorvefenAiRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow<DorvefenAiUiState>(DorvefenAiUiState.Idle)
    val uiState: StateFlow<DorvefenAiUiState> = _uiState.asStateFlow()

    private val _messages = MutableStateFlow<List<AiChatMessage>>(emptyList())
    val messages: StateFlow<List<AiChatMessage>> = _messages.asStateFlow()

    fun sendMessage(userText: String, userDisplayName: String = "User") {
        val cleanText = userText.trim()
        if (cleanText.isEmpty()) return
        // A request that is still running blocks new sends. The Idle, Success and Error states all
        // allow one.
        if (_uiState.value is DorvefenAiUiState.Loading || _uiState.value is DorvefenAiUiState.Streaming) return

        // Append user message to state
        val userMsg = AiChatMessage("u_${System.currentTimeMillis()}", true, cleanText)
        // This is read before the new message is appended, so both histories leave out the current
        // text, which is sent separately as the prompt.
        val currentHistory = _messages.value
        _messages.value = currentHistory + userMsg

        viewModelScope.launch {
            _uiState.value = DorvefenAiUiState.Loading

            var generatedText = ""
            var streamError: Exception? = null

            // Up to 14 prior messages seed the session, each tagged with a user or model role.
            // With 20 earlier messages, the first 6 are dropped.
            try {
                // Convert prior history into Firebase Content histories
                val firebaseHistory = currentHistory.takeLast(14).map { msg ->
                    content(if (msg.isFromUser) "user" else "model") {
                        text(msg.text)
                    }
                }

                val chatSession = aiRepository.startChatSession(firebaseHistory)

                // Format contextual prompt if this is the start of conversation
                val promptText = if (currentHistory.isEmpty() && userDisplayName.isNotBlank()) {
                    "[User name: $userDisplayName]\n$cleanText"
                } else {
                    cleanText
                }

                // Using resilient streaming flow with timeout protection
                withTimeout(25000L) { // 25 second timeout to fallback cleanly
                    // Each non-empty chunk extends the text gathered so far, and Streaming always
                    // carries the whole reply up to that point.
                    chatSession.sendMessageStream(promptText).collect { chunk ->
                        val part = chunk.text ?: ""
                        if (part.isNotEmpty()) {
                            generatedText += part
                            _uiState.value = DorvefenAiUiState.Streaming(generatedText)
                        }
                    }
                }
            } catch (e: TimeoutCancellationException) {
                // This clause must stay before the CancellationException one. A timeout is itself
                // a cancellation, so it would otherwise be rethrown instead of reaching the
                // fallback.
                streamError = e
                Log.w("DorvefenAiViewModel", "Primary Pookie AI stream failed, switching to fallback", e)
            } catch (e: CancellationException) {
                // Real cancellation, such as the scope being cleared, is passed on rather than
                // treated as a failure.
                throw e
            } catch (e: Exception) {
                streamError = e
                Log.w("DorvefenAiViewModel", "Primary Pookie AI stream failed, switching to fallback", e)
            }

            // If the stream fails after emitting some text, that partial text becomes the reply
            // and no fallback call is made.
            var finalReply = generatedText.trim()

            // If generation failed or returned empty, perform safe fallback call
            if (finalReply.isEmpty()) {
                try {
                    finalReply = aiRepository.generateServerFallbackReply(
                        cleanText,
                        currentHistory.takeLast(12),
                        userDisplayName
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("DorvefenAiViewModel", "Fallback Pookie AI generation failed", e)
                    // The first error is kept, so a timeout still shows the timeout message even
                    // when the fallback also fails.
                    if (streamError == null) streamError = e
                }
            }

            if (finalReply.isNotEmpty()) {
                // Success state
                val aiMsg = AiChatMessage("ai_${System.currentTimeMillis()}", false, finalReply)
                // This reads the current list rather than currentHistory, so the reply lands after
                // the user message appended earlier.
                _messages.value = _messages.value + aiMsg
                _uiState.value = DorvefenAiUiState.Success(finalReply)
            } else {
                // All attempts failed
                val errorMsg = when (streamError) {
                    is TimeoutCancellationException -> "Request timed out. Please check your connection and try again."
                    else -> streamError?.localizedMessage ?: "Unable to connect to Pookie AI right now. Please try again."
                }
                // A timeout gets a fixed message. Other errors show their localized message, or a
                // generic one when there is none.
                _uiState.value = DorvefenAiUiState.Error(errorMsg)
            }
        }
    }

    fun dismissError() {
        // Only an Error state is reset, so calling this while a request is loading or streaming
        // changes nothing.
        if (_uiState.value is DorvefenAiUiState.Error) {
            _uiState.value = DorvefenAiUiState.Idle
        }
    }

    fun clearConversation() {
        _messages.value = emptyList()
        _uiState.value = DorvefenAiUiState.Idle
    }
}
