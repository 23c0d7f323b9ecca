/*
 * Builds a full-screen sticker editor where the user picks a photo or a video, watches a preview,
 * sets a title and an emoji, and saves the result, along with two helpers for downscaling a bitmap
 * and building a CustomSticker record. A picker result goes to pickPhoto or pickVideo, which
 * receive the state holders for the processing flag, the video flag, the preview bitmaps and the
 * base64 frames. The save buttons pass the text, the frames and the saving flag to the save
 * helpers together with onSaveSticker. The processing flag disables both save buttons, and the
 * saving flag disables both save buttons and every dismiss path. A video preview with more than
 * one frame loops on a timer, and buildCustomStickerObject stores frame JSON only for that case.
 */
package com.dorvefen.app.ui.components

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvefen.app.model.CustomSticker
import com.dorvefen.app.ui.theme.DorvefenRed
import com.dorvefen.app.ui.theme.WhatsAppGreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * The composable owns all editor state through remember, so the state lives only while the sheet
 * is in composition. creatorUid and onSaveSticker are passed unchanged to the save helpers. The
 * Boolean argument of onSaveSticker is set by those helpers, not here.
 */
@Composable
fun StickerMakerSheet(
    creatorUid: String,
    onDismiss: () -> Unit,
    onSaveSticker: suspend (CustomSticker, Boolean) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each value is kept as a MutableState object and then exposed through a delegated var below.
    // The helpers launched in coroutines receive the objects themselves, so they can write new
    // values after the click handler has returned, and the UI still reads the same state.
    val titleState = remember { mutableStateOf("") }
    val emojiState = remember { mutableStateOf("✨") }
    val isVideoState = remember { mutableStateOf(false) }
    val previewState = remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    val framesState = remember { mutableStateOf<List<String>>(emptyList()) }
    val processingState = remember { mutableStateOf(false) }
    val savingState = remember { mutableStateOf(false) }
    var stickerTitle by titleState
    var stickerEmoji by emojiState
    var isVideoSticker by isVideoState
    
    var previewFrames by previewState
    var base64Frames by framesState
    var isProcessingMedia by processingState
    var isSaving by savingState
    
    // The index of the preview frame on screen. Only the looping effect below advances it.
    var frameIndex by remember { mutableIntStateOf(0) }

    // Keyed on the frame list and the video flag. A new pick or a change of kind cancels the
    // running loop and starts a new one. The index is not reset when a new multi-frame list
    // arrives. It carries over and wraps: an old index of 7 with 3 new frames becomes (7 + 1) % 3
    // = 2 on the first tick.
    LaunchedEffect(previewFrames, isVideoSticker) {
        if (isVideoSticker && previewFrames.size > 1) {
            // The first delay lets frame 0, or whatever index carried over, stay on screen for one
            // full 180 ms tick. With 5 frames the index runs 0,1,2,3,4,0… and a full loop takes
            // 900 ms.
            delay(180)
            while (true) {
                frameIndex = (frameIndex + 1) % previewFrames.size
                delay(180)
            }
        } else {
            // A photo or a one-frame result is shown statically, so the index is pinned to 0 and
            // the image stays on the first frame.
            frameIndex = 0
        }
    }

    // Photo and video each have their own launcher, so a result always reaches the matching
    // processor. The flag is set before the coroutine starts, which disables both save buttons at
    // once. pickPhoto takes the states themselves, which the delegated vars above read.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            isProcessingMedia = true
            scope.launch {
                pickPhoto(context, uri, processingState, isVideoState, previewState, framesState)
            }
        }
    }

    // Same flow as the photo picker. pickVideo decides whether the result
    // counts as a video sticker.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            isProcessingMedia = true
            scope.launch {
                pickVideo(context, uri, processingState, isVideoState, previewState, framesState)
            }
        }
    }

    // Full-screen interface overlay
    FullscreenOverlayPortal(
        overlayKey = "sticker_maker_sheet",
        onDismiss = { if (!isSaving) onDismiss() }
    ) {
        // The window insets are zeroed because the top bar pads for the status bar itself and the
        // bottom bar pads for the navigation bar and the keyboard. Scaffold adding insets again
        // would double that space.
        Scaffold(
            topBar = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .statusBarsPadding()
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Dismissing is ignored while a save is running, so the sheet cannot be closed
                    // while the save coroutine is still using its state. The same check guards the
                    // portal's onDismiss.
                    IconButton(onClick = { if (!isSaving) onDismiss() }) {
                        Icon(Icons.Default.Close, contentDescription = "Close")
                    }
                    Text("Sticker Studio (Photo & Video)", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                }
            },
            bottomBar = {
                Surface(
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 6.dp
                ) {
                    // imePadding keeps both save buttons above the keyboard while the title or
                    // emoji field is being edited.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .imePadding()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The enabled expression blocks saving until frames exist and while media
                        // is still processing or a save is already running. isSaving is set
                        // synchronously before the coroutine starts, so the next recomposition
                        // disables both buttons before a second tap can launch another save.
                        OutlinedButton(
                            onClick = {
                                if (base64Frames.isNotEmpty()) {
                                    isSaving = true
                                    scope.launch {
                                        saveStickerToLibrary(creatorUid, onSaveSticker, titleState, emojiState, isVideoState, framesState, savingState)
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("save_custom_sticker_button"),
                            enabled = base64Frames.isNotEmpty() && !isSaving && !isProcessingMedia
                        ) {
                            Text("Save to Library")
                        }

                        // This button follows the same guard and flag order as Save to Library and
                        // differs only in the helper it launches. Its spinner appears whenever
                        // isSaving is true, even when the save was started from the other button.
                        Button(
                            onClick = {
                                if (base64Frames.isNotEmpty()) {
                                    isSaving = true
                                    scope.launch {
                                        saveAndSendSticker(creatorUid, onSaveSticker, titleState, emojiState, isVideoState, framesState, savingState)
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("save_and_send_sticker_button"),
                            enabled = base64Frames.isNotEmpty() && !isSaving && !isProcessingMedia,
                            colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
                        ) {
                            if (isSaving) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                            } else {
                                Text("Save & Send", color = Color.White, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            },
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Preview card inside the full screen layout
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .size(190.dp)
                                .clip(RoundedCornerShape(22.dp))
                                .background(MaterialTheme.colorScheme.surface)
                                .border(2.dp, WhatsAppGreen.copy(alpha = 0.45f), RoundedCornerShape(22.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The processing spinner takes priority, so a new pick hides the old
                            // preview until the helper finishes.
                            if (isProcessingMedia) {
                                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                    CircularProgressIndicator(color = WhatsAppGreen)
                                    Spacer(Modifier.height(8.dp))
                                    Text("Creating sticker…", color = Color.Gray, fontSize = 12.sp)
                                }
                            } else if (previewFrames.isNotEmpty()) {
                                // coerceIn clamps the index to the current list. After the list
                                // changes, the index from the old list can be out of range for one
                                // frame before the effect's next tick. For example, index 4 with a
                                // new 2-frame list shows frame 1.
                                Image(
                                    bitmap = previewFrames[frameIndex.coerceIn(0, previewFrames.lastIndex)].asImageBitmap(),
                                    contentDescription = "Custom Sticker Preview",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(44.dp), tint = WhatsAppGreen)
                                    Spacer(Modifier.height(8.dp))
                                    Text(
                                        "Pick any Photo or short Video to turn it into a Pookie Chat Sticker!",
                                        color = Color.Gray,
                                        fontSize = 13.sp,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        }

                        // The badge uses the same condition as the looping effect, so it appears
                        // exactly when the preview animates. buildCustomStickerObject applies that
                        // same multi-frame rule to decide isVideo.
                        if (isVideoSticker && previewFrames.size > 1) {
                            Spacer(Modifier.height(8.dp))
                            Surface(shape = RoundedCornerShape(10.dp), color = DorvefenRed.copy(alpha = 0.14f)) {
                                Text(
                                    "Looping Animated Video Sticker (${previewFrames.size} frames)",
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                    color = DorvefenRed,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // Media Picker Buttons row (Photo & Video across the full width)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // ImageOnly and VideoOnly limit the system picker to each media kind. Each
                    // request goes through its own launcher, so a result is handled by the
                    // matching processor.
                    OutlinedButton(
                        onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("pick_photo_sticker_button"),
                        border = BorderStroke(1.dp, WhatsAppGreen)
                    ) {
                        Text("🖼️ Pick Photo")
                    }

                    OutlinedButton(
                        onClick = { videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("pick_video_sticker_button"),
                        border = BorderStroke(1.dp, DorvefenRed)
                    ) {
                        Text("🎥 Pick Video")
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Inputs on full screen area
                OutlinedTextField(
                    value = stickerTitle,
                    onValueChange = { stickerTitle = it.take(28) },
                    label = { Text("Sticker Title") },
                    placeholder = { Text("e.g. My Funny Selfie") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )

                Spacer(Modifier.height(10.dp))

                // The emoji, like the title's 28-character cap, is truncated with take, which
                // counts UTF-16 code units rather than visible symbols. An emoji built from
                // several code points therefore keeps only its first four units.
                OutlinedTextField(
                    value = stickerEmoji,
                    onValueChange = { stickerEmoji = it.take(4) },
                    label = { Text("Associate Emoji") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            }
        }
    }
}


/**
 * Downscales so that the longer side equals maxSide and keeps the aspect ratio. If the bitmap
 * already fits, the same instance is returned, not a copy. For example, 1200x800 with maxSide 512
 * gives a ratio of 512/1200 ≈ 0.4267 and a result of 512x341 after truncation.
 */
internal fun scaleStickerBitmap(src: Bitmap, maxSide: Int): Bitmap {
    // Clamping to at least 1 keeps the ratio division away from zero for a bitmap that reports a
    // zero dimension.
    val w = src.width.coerceAtLeast(1)
    val h = src.height.coerceAtLeast(1)
    if (w <= maxSide && h <= maxSide) return src
    val ratio = maxSide.toFloat() / maxOf(w, h)
    val nw = (w * ratio).toInt().coerceAtLeast(1)
    // Truncation can drop a thin side to 0, so it is raised to 1. For example, 5000x2 at 512 gives
    // 2 × 0.1024 ≈ 0.2, which becomes 0 and is then clamped to 1, so the result is 512x1.
    val nh = (h * ratio).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(src, nw, nh, true)
}

/**
 * Turns the editor's raw input into a CustomSticker. Blank text gets defaults, non-blank text is
 * trimmed, and frame JSON is kept only for multi-frame video.
 */
internal fun buildCustomStickerObject(
    creatorUid: String,
    inputTitle: String,
    inputEmoji: String,
    isVideo: Boolean,
    frames: List<String>
): CustomSticker {
    // isBlank treats whitespace-only input as empty. The default name follows the isVideo argument
    // alone, so a one-frame video is named "Video Sticker" even though the record is not marked as
    // video.
    val stickerTitle = if (inputTitle.isBlank()) (if (isVideo) "Video Sticker" else "Photo Sticker") else inputTitle.trim()
    // A blank emoji, for example one the user cleared, falls back to a fixed tag emoji. Otherwise
    // only the outer whitespace is removed.
    val stickerEmoji = if (inputEmoji.isBlank()) "🏷️" else inputEmoji.trim()
    
    // The string stays empty for photos and for one-frame videos. An empty framesJson then marks
    // the record as a still sticker.
    var framesJsonStr = ""
    if (isVideo && frames.size > 1) {
        val jsonArray = JSONArray()
        // Each base64 frame becomes one string element in order, so the result looks like
        // ["f0","f1",...]. Frame 0 is also stored on its own as previewBase64.
        frames.forEach { jsonArray.put(it) }
        framesJsonStr = jsonArray.toString()
    }

    // The id joins the current millis with a random number from 100 to 999, always three digits.
    // The same millis-based id cannot repeat unless two stickers land in the same millisecond.
    // isVideo repeats the multi-frame test, so it is true exactly when framesJson is
    // non-empty. An empty frame list gives an empty thumbnail, though the buttons only call this
    // when frames exist. The timestamp is read separately and may differ from the id by a
    // millisecond.
    return CustomSticker(
        id = "stk_${System.currentTimeMillis()}_${(100..999).random()}",
        creatorId = creatorUid,
        name = stickerTitle,
        emoji = stickerEmoji,
        isVideo = isVideo && frames.size > 1,
        previewBase64 = frames.firstOrNull() ?: "",
        framesJson = framesJsonStr,
        createdAtMs = System.currentTimeMillis()
    )
}
