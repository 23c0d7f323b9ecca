package com.dorvefen.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.util.QrCodeHelper
import kotlinx.coroutines.launch

/** The full Pookie card: front and QR side, save, share, send to a chat, and the owner's tier and birthday. */
@Composable
fun PookieCardComponent(
    repository: DorvefenRepository,
    card: PookieCardData,
    isMine: Boolean,
    onDismiss: () -> Unit,
    onChatSelected: (Chat) -> Unit,
    onCardUpdated: ((String?, String?) -> Unit)?
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tier = PookieCardTier.fromKey(card.cardType)
    val isExporting = remember { mutableStateOf(false) }
    val selectedTier = remember(card) { mutableStateOf(tier.key) }
    val dobText = remember(card) { mutableStateOf(card.dob) }
    val isSavingSettings = remember { mutableStateOf(false) }
    val showQrSide = remember { mutableStateOf(false) }
    val spins = remember { mutableStateOf(0) }
    val angle = animateFloatAsState(spins.value * 360f, tween(900), label = "spin")
    val showChatPicker = remember { mutableStateOf(false) }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color(0xEE000000)).verticalScroll(rememberScrollState()).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            IconButton(onClick = onDismiss, Modifier.align(Alignment.End), content = PookieCardSlots.closeIcon)
            Column(Modifier.fillMaxWidth().rotate(angle.value).border(2.dp, tier.borderColor, RoundedCornerShape(20.dp))
                .background(Brush.linearGradient(tier.gradientColors), RoundedCornerShape(20.dp)).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                if (showQrSide.value) {
                    val qr = remember(card) { QrCodeHelper.generateQrBitmap(card.resolvedQrUrl(), 360) }
                    qr?.let { Image(it.asImageBitmap(), contentDescription = "Pookie Card QR", Modifier.size(200.dp)) }
                    Text(card.resolvedHandle(), color = tier.textColor)
                } else {
                    Text("${tier.badgeIcon} ${tier.label}", color = tier.accentColor, fontWeight = FontWeight.Bold)
                    UserAvatar(card.photoUrl, card.displayName, 96.dp)
                    Text(card.displayName + if (card.isVerified) " ✔" else "", color = tier.textColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(card.resolvedHandle(), color = tier.subtitleColor)
                    if (card.dob.isNotBlank()) Text("🎂 " + card.dob, color = tier.subtitleColor)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { spins.value++ }, content = PookieCardSlots.spinButtonContent)
                OutlinedButton(onClick = { showQrSide.value = !showQrSide.value }, content = PookieCardSlots.flipQrButtonContent)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { showChatPicker.value = true }, content = PookieCardSlots.sendInChatButtonContent)
                Button(enabled = !isExporting.value, onClick = {
                    isExporting.value = true
                    scope.launch { sharePookieCard(context, card, isExporting) }
                }, content = PookieCardSlots.shareButtonContent)
                OutlinedButton(enabled = !isExporting.value, border = BorderStroke(1.dp, Color.White), onClick = {
                    isExporting.value = true
                    scope.launch { savePookieCardToGallery(context, card, isExporting) }
                }, content = PookieCardSlots.saveButtonContent)
            }
            if (isMine) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    PookieCardTier.entries.forEach { t ->
                        FilterChip(selectedTier.value == t.key, { selectedTier.value = t.key }, label = { Text(t.badgeIcon) })
                    }
                }
                OutlinedTextField(dobText.value, { dobText.value = it }, label = PookieCardSlots.dobLabel, placeholder = PookieCardSlots.dobPlaceholder,
                    leadingIcon = PookieCardSlots.cakeIcon, singleLine = true)
                Button(enabled = !isSavingSettings.value, onClick = {
                    isSavingSettings.value = true
                    scope.launch { savePookieCardSettings(repository, card.userId, selectedTier, dobText, isSavingSettings, onCardUpdated, context) }
                }) { Text("Save card style") }
            }
        }
        if (showChatPicker.value) PookieCardChatPicker(repository, card, onChatSelected) { showChatPicker.value = false }
    }
}

@Composable
private fun PookieCardChatPicker(repository: DorvefenRepository, card: PookieCardData, onChatSelected: (Chat) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val chats = remember { mutableStateOf<List<Chat>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    val sendingChatId = remember { mutableStateOf<String?>(null) }
    val myUid = repository.currentUserId
    LaunchedEffect(Unit) { repository.chatsFlow.collect(ChatListCollector(chats)) }
    fun labelOf(chat: Chat) = if (chat.isGroup) chat.groupName else chat.participantNames.entries.firstOrNull { it.key != myUid }?.value.orEmpty()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = PookieCardSlots.chatPickerTitle,
        text = {
            Column {
                OutlinedTextField(query.value, { query.value = it }, placeholder = PookieCardSlots.chatSearchPlaceholder, singleLine = true)
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(chats.value.filter { labelOf(it).contains(query.value.trim(), ignoreCase = true) }, key = { it.id }) { chat ->
                        val label = labelOf(chat)
                        ListItem(headlineContent = { Text(if (sendingChatId.value == chat.id) "$label (sending...)" else label) },
                            modifier = Modifier.clickable(enabled = sendingChatId.value == null,
                                onClick = SendPookieCardClick(chat.id, scope, sendingChatId, repository, myUid, card, context, label, onChatSelected, chat)))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = PookieCardSlots.cancelButtonContent) }
    )
}
