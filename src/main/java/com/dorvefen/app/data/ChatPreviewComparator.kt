package com.dorvefen.app.data

import com.dorvefen.app.model.Chat

class ChatPreviewComparator : Comparator<Chat> {
    // Chats whose preview is a real message sort before placeholder "Started ..." previews.
    override fun compare(
        a: Chat,
        b: Chat
    ): Int {
        val bMsg = b.lastMessage.trim()
        val bHas = bMsg.length > 0 && bMsg != "Started a conversation" && !bMsg.startsWith("Started ")
        val aMsg = a.lastMessage.trim()
        val aHas = aMsg.length > 0 && aMsg != "Started a conversation" && !aMsg.startsWith("Started ")
        // Comparing b to a puts true (a real preview) first. Blank or whitespace-only previews
        // count as placeholders.
        return compareValues(bHas, aHas)
    }
}
