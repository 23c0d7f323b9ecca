/*
 * Saves the QR bitmap as a PNG off the main thread, then opens a share chooser carrying that image
 * and an invitation text containing handleText. If saving returns no URI, a short toast is shown
 * instead.
 */
package com.dorvefen.app.ui.components

import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast
import com.dorvefen.app.util.QrCodeHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareQrPng(
    context: android.content.Context,
    bmp: Bitmap,
    activeName: String,
    activeUsername: String,
    handleText: String,
) {
    // File work runs on Dispatchers.IO, and execution resumes on the caller's dispatcher before
    // the activity is started.
    val uri = withContext(Dispatchers.IO) {
        QrCodeHelper.saveQrSharePng(context, bmp, activeName, activeUsername)
    }
    if (uri != null) {
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(
                        Intent.EXTRA_TEXT,
                        "Scan my Pookie Chat QR code or search $handleText on Pookie Chat!",
                    )
                    // Grants the receiving app read access to the shared URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
                "Share Pookie Chat QR",
            ),
        )
    } else {
        Toast.makeText(context, "Could not prepare QR share image", Toast.LENGTH_SHORT).show()
    }
}
