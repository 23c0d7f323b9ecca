/*
 * Copies a picked video into the app's chat_videos folder and returns the playable payload (inline
 * data URL or local path), a base64 thumbnail, and a size label.
 */
package com.dorvefen.app.ui

import android.net.Uri
import com.dorvefen.app.util.MediaHelper

fun loadVideoMeta(context: android.content.Context, uri: Uri): Triple<String, String, String> {
    val videoDir = java.io.File(context.filesDir, "chat_videos")
    if (!videoDir.exists()) videoDir.mkdirs()
    val destFile = java.io.File(videoDir, "vid_${System.currentTimeMillis()}.mp4")
    context.contentResolver.openInputStream(uri)?.use { input ->
        destFile.outputStream().use { output -> input.copyTo(output) }
    }
    // If the resolver gives no stream, the file is never written, so this is 0 and the local-path
    // branch is taken.
    val bytesLen = destFile.length()
    // Clips up to 650 KB are embedded inline as a data URL; larger ones keep only the local path.
    val payloadUrl = if (bytesLen in 1L..(650L * 1024L)) {
        val b64 = android.util.Base64.encodeToString(destFile.readBytes(), android.util.Base64.NO_WRAP)
        "data:video/mp4;base64,$b64"
    } else {
        destFile.absolutePath
    }

    val thumb = MediaHelper.extractVideoThumbnail(context, uri)
    val thumbBase64 = if (thumb != null) MediaHelper.bitmapToBase64(thumb, 480, 80) else ""
    // Under 1 MiB the size is whole KB, at least 1; otherwise whole MB, so 1572864 bytes shows as
    // "1 MB".
    val sizeLabel = if (bytesLen < 1024L * 1024L) "${(bytesLen / 1024L).coerceAtLeast(1)} KB" else "${(bytesLen / (1024L * 1024L)).coerceAtLeast(1)} MB"

    return Triple(payloadUrl, thumbBase64, sizeLabel)
}
