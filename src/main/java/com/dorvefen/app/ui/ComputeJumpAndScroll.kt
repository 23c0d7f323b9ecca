package com.dorvefen.app.ui

import com.dorvefen.app.model.Message
import kotlinx.coroutines.launch

internal class ComputeJumpAndScroll(
    private val messages: List<Message>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val showStarredDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        scrollToStarredMessage()
    }
    // ── Scroll to a starred message by jumping directly to it in the message list ───
    fun scrollToStarredMessage() {
        // The dialog closes even when the message is not in the list, in which case nothing
        // scrolls.
        showStarredDialog.value = false
        val msgIdx = messages.indexOfFirst { it.id == message.id }
        if (msgIdx >= 0) {
            // Each message may produce a date-header item before it in the LazyColumn.
            // Count the distinct day keys up to and including the target message.
            val numHeaders = messages.subList(0, msgIdx + 1).map { msg ->
                val ms = (msg.timestamp?.seconds ?: 0L) * 1000L
                // Day keys use the device's default time zone. A null timestamp becomes epoch day
                // 0.
                val cal = java.util.Calendar.getInstance().apply { timeInMillis = ms }
                "${cal.get(java.util.Calendar.YEAR)}_${cal.get(java.util.Calendar.DAY_OF_YEAR)}"
            }.distinct().size
            val maxItems = listState.layoutInfo.totalItemsCount
            // Example: target at index 4 with messages spread over 2 distinct days gives 4 + 2 =
            // 6. This is clamped to the last item, and to 0 when the list is empty.
            val jumpIdx = (msgIdx + numHeaders).coerceIn(0, (maxItems - 1).coerceAtLeast(0))
            scope.launch {
                ScrollToJumpItem(listState, jumpIdx).run()
            }
        }
    }
}
