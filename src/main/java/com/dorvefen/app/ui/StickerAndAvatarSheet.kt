/*
 * Shows a modal bottom sheet with three tabs over one three-column grid: the StickerRepository
 * catalogue, its avatars, and the caller's own stickers. The selected tab and whether the sticker
 * maker is open are local remembered state. The maker is composed beside the bottom sheet, not
 * inside it, and only while onSaveSticker is non-null. Taps go to the callbacks passed in, which
 * are handed to StickerSendAction, CustomStickerSendAction and AvatarCardContent.
 */
package com.dorvefen.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvefen.app.model.CustomSticker
import com.dorvefen.app.model.DorvefenAvatar
import com.dorvefen.app.model.DorvefenSticker
import com.dorvefen.app.model.StickerRepository
import com.dorvefen.app.ui.components.StickerMakerSheet

/** The sticker and avatar sheet: StickerRepository's catalogue, its avatars, and My Stickers with the sticker maker. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StickerAndAvatarSheet(
    customStickers: List<CustomSticker>,
    creatorUid: String,
    onDismiss: () -> Unit,
    onSendSticker: (DorvefenSticker) -> Unit,
    onSendCustomSticker: ((CustomSticker) -> Unit)?,
    onDeleteCustomSticker: ((CustomSticker) -> Unit)?,
    onSaveSticker: (suspend (CustomSticker, Boolean) -> Unit)?,
    onPostToStatus: (String, String, Boolean) -> Unit,
    onSendAvatar: (DorvefenAvatar) -> Unit,
    onSetAvatarAsDp: (DorvefenAvatar) -> Unit,
) {
    // The index follows the label order below: 0 is the catalogue, 1 is avatars, and any other
    // value falls to My Stickers.
    var tab by remember { mutableIntStateOf(0) }
    var showMaker by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        TabRow(selectedTabIndex = tab) {
            listOf("Stickers", "Avatars", "My Stickers").forEachIndexed { i, label ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) })
            }
        }
        // A single grid serves every tab, and the when block swaps its content; the 520dp cap
        // bounds the sheet's height whatever the list length.
        LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxWidth().heightIn(max = 520.dp).padding(8.dp)) {
            when (tab) {
                0 -> {
                    // Both catalogue lists share this grid and key on id, so ids must be unique
                    // across the Telegram and WhatsApp lists together.
                    items(StickerRepository.telegramStickers, key = { it.id }) { sticker ->
                        Box(Modifier.clickable(onClick = remember(sticker) { StickerSendAction(onSendSticker, sticker) })) { StickerItemContent(sticker, onPostToStatus) }
                    }
                    // These stickers follow the first list in the same tab but render through
                    // StickerCardContent instead of StickerItemContent.
                    items(StickerRepository.whatsAppStickers, key = { it.id }) { sticker ->
                        Box(Modifier.clickable(onClick = remember(sticker) { StickerSendAction(onSendSticker, sticker) })) { StickerCardContent(sticker, onPostToStatus) }
                    }
                }
                // The lambda returned by AvatarCardContent is cached per avatar and called at
                // once, so it keeps the callbacks it captured until the avatar value changes.
                1 -> items(StickerRepository.avatars, key = { it.id }) { avatar ->
                    remember(avatar) { AvatarCardContent(avatar, onPostToStatus, onSendAvatar, onSetAvatarAsDp) }()
                }
                else -> {
                    // The create button spans all three columns and appears only when saving is
                    // supported.
                    if (onSaveSticker != null) item(span = { GridItemSpan(3) }) {
                        OutlinedButton(onClick = { showMaker = true }, Modifier.padding(8.dp)) { Text("Create sticker") }
                    }
                    // When the list is empty, a full-width placeholder shows under the create
                    // button.
                    if (customStickers.isEmpty()) item(span = { GridItemSpan(3) }) { Text("No stickers yet", Modifier.padding(16.dp)) }
                    // The preview starts as null and the producer is restarted whenever sticker.id
                    // changes, so StickerPreviewContent must handle a missing bitmap.
                    items(customStickers, key = { it.id }) { sticker ->
                        val preview = produceState<Bitmap?>(null, sticker.id, producer = PreviewBitmapProducer(sticker))
                        // Unlike the catalogue tiles, this click action is not remembered and is
                        // rebuilt on each recomposition; onSendCustomSticker may be null and is
                        // passed on as it is.
                        Box(Modifier.clickable(onClick = CustomStickerSendAction(onSendCustomSticker, sticker))) {
                            StickerPreviewContent(sticker, preview, onDeleteCustomSticker)
                        }
                    }
                }
            }
        }
    }
    // onSaveSticker is checked again here, so if it becomes null while showMaker is still true,
    // the maker stays hidden.
    if (showMaker && onSaveSticker != null) {
        StickerMakerSheet(creatorUid, onDismiss = { showMaker = false }) { sticker, send ->
            onSaveSticker(sticker, send)
            // This runs only after the suspending save returns; if the save throws, the maker
            // stays open.
            showMaker = false
        }
    }
}
