/*
 * Produces replies for the support chat. generateSupportResponse trims the query, swaps in a
 * greeting prompt when a first message is blank, and asks the lazily built repository for a single
 * reply. A blank reply, a timeout or any other non-cancellation exception falls back to
 * buildGracefulOfflineReply. That method picks a canned Hindi reply by keyword matching on the
 * lowercased query.
 */
package com.dorvefen.app.util

import android.util.Log
import com.dorvefen.app.data.DorvefenAiRepository
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

object DorvefenSupportAi {
    private const val TAG = "DorvefenSupportAi"

    /**
     * Built on first access, so no repository exists until a reply is requested.
     */
    private val aiRepository: DorvefenAiRepository by lazy { DorvefenAiRepository() }

    /**
     * Generates a reply for the official support chat, falling back to a
     * canned offline reply when the AI reply is blank or the request fails.
     */
    suspend fun generateSupportResponse(
        userQuery: String,
        userName: String = "User",
        userPhone: String = "",
        isFirstMessage: Boolean = false
    ): String {
        val cleanQuery = userQuery.trim()
        // Only a blank first message gets the greeting prompt. A blank later message is sent to
        // the repository as an empty string.
        val effectivePrompt = if (isFirstMessage && cleanQuery.isBlank()) {
            "User just opened Pookie Chat Official Support for the first time. Greet them respectfully and ask how you can help with Pookie Chat."
        } else {
            cleanQuery
        }

        return try {
            val reply = aiRepository.generateSingleReply(effectivePrompt, userName)
            if (reply.isNotBlank()) {
                reply
            } else {
                // The fallback uses cleanQuery, not effectivePrompt. A blank first message
                // therefore matches no keyword and gets the generic reply.
                buildGracefulOfflineReply(cleanQuery, userName)
            }
        } catch (e: TimeoutCancellationException) {
            Log.e(TAG, "DorvefenSupportAi timed out", e)
            buildGracefulOfflineReply(cleanQuery, userName)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "DorvefenSupportAi failed", e)
            buildGracefulOfflineReply(cleanQuery, userName)
        }
    }

    fun buildGracefulOfflineReply(query: String, userName: String): String {
        // A blank name is replaced with a Hindi word, so the greeting never has an empty name
        // slot.
        val name = userName.ifBlank { "दोस्त" }
        // Locale.ROOT keeps lowercasing independent of the device locale. Matching is plain
        // substring, so "recall" matches "call".
        val q = query.lowercase(Locale.ROOT)

        // Branches are tested in order, so the first matching keyword wins. For example, "video
        // call on web" hits the web branch, not the call branch.
        return when {
            q.contains("founder") || q.contains("banaya") || q.contains("kisne") || q.contains("owner") || q.contains("aarav") || q.contains("address") || q.contains("kahan") || q.contains("where") || q.contains("riverton") || q.contains("kabir") || q.contains("kapoor") -> {
                "नमस्ते $name जी! **Aarav Sinha** Pookie Chat के Founder हैं (किसी और का नहीं, Pookie Chat के फाउंडर Aarav Sinha हैं) और वह **North Riverton** (Bihar, India) से हैं। उन्होंने 2024 में coding शुरू करके यह सुरक्षित messaging platform बनाया। ✨"
            }
            q.contains("qr") || q.contains("web") || q.contains("desktop") || q.contains("laptop") -> {
                "नमस्ते $name जी! Pookie Chat Web / Desktop पर login करने के लिए फोन में Settings -> Linked Devices (या QR Scanner) खोलें और वेबसाइट का QR scan करें। सुरक्षा के लिए 1 Phone + 1 Desktop session ही active रहता है।"
            }
            q.contains("call") || q.contains("video") || q.contains("voice") -> {
                "नमस्ते $name जी! किसी भी chat या group में ऊपर दिए गए Call / Video icon पर टैप करके आप encrypted HD कॉल कर सकते हैं।"
            }
            q.contains("group") || q.contains("community") -> {
                "नमस्ते $name जी! आप Chats या Explore से नया Group या Community बना सकते हैं, और किसी भी message पर long-press करके multi-select, reply, react या delete कर सकते हैं।"
            }
            else -> {
                "नमस्ते $name जी! मैं Pookie Chat Official AI हूँ। आपका संदेश मिल गया है — कृपया थोड़ा इंतज़ार करें या internet connection चेक करके बताएं कि मैं आपकी किस प्रकार मदद कर सकता हूँ (Chats, Groups, Calls, Linked Devices, Status या Account help)?"
            }
        }
    }
}
