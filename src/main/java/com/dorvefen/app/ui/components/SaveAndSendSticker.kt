/*
 * Builds a sticker from the current title, emoji, video flag and Base64 frames, passes it to the
 * save callback with true, then clears the saving flag.
 */
package com.dorvefen.app.ui.components

import androidx.compose.runtime.MutableState
import com.dorvefen.app.model.CustomSticker

suspend fun saveAndSendSticker(
	creatorUid: String,
	onSaveSticker: suspend (CustomSticker, Boolean) -> Unit,
	stickerTitle: MutableState<String>,
	stickerEmoji: MutableState<String>,
	isVideoSticker: MutableState<Boolean>,
	base64Frames: MutableState<List<String>>,
	isSaving: MutableState<Boolean>
) {
	onSaveSticker(
		buildCustomStickerObject(
			creatorUid,
			stickerTitle.value,
			stickerEmoji.value,
			isVideoSticker.value,
			base64Frames.value
		),
		true
	)
	// This is reached only once the suspend callback returns normally.
	isSaving.value = false
}
