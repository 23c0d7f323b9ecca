package com.dorvefen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.NotificationItem
import com.dorvefen.app.ui.components.UserAvatar
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** The in-app banner of an incoming message: tap opens the chat, swipe up dismisses, a reply is sent from it. */
@Composable
internal fun InAppMessageBanner(
    repository: DorvefenRepository,
    notif: NotificationItem,
    activeInAppMessagePopup: MutableState<NotificationItem?>,
    selectedChat: MutableState<Chat?>,
) {
    val scope = rememberCoroutineScope()
    val dragOffsetY = remember(notif.id) { mutableFloatStateOf(0f) }
    val replyText = remember(notif.id) { mutableStateOf("") }
    LaunchedEffect(notif.id) { refreshSenderPhoto(repository, notif, activeInAppMessagePopup) }
    Card(
        Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp)
            .offset { IntOffset(0, dragOffsetY.floatValue.roundToInt()) }
            .pointerInput(notif.id, SwipeUpToDismissBanner(dragOffsetY, activeInAppMessagePopup))
            .clickable { scope.launch { openNotificationChat(repository, notif, selectedChat, activeInAppMessagePopup) } }
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(notif.senderPhoto, notif.senderName, 40.dp)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(notif.title.ifBlank { notif.senderName }, fontWeight = FontWeight.Bold)
                Text(notif.body, maxLines = 2)
                OutlinedTextField(replyText.value, { replyText.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Reply") }, singleLine = true,
                    trailingIcon = {
                        IconButton(onClick = {
                            val text = replyText.value.trim()
                            if (text.isNotEmpty()) scope.launch { ReplyToNotification(repository, notif, text)(this); activeInAppMessagePopup.value = null }
                        }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send reply") }
                    })
            }
        }
    }
}
