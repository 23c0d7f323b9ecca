/*
 * Saves a card through the exporter, then shows a toast naming the gallery folder on success or a
 * failure notice otherwise.
 */
package com.dorvefen.app.ui

import android.widget.Toast
import com.dorvefen.app.ui.components.PookieCardData
import com.dorvefen.app.ui.components.PookieCardExporter

private suspend fun savePookieCard(context: android.content.Context, cardData: PookieCardData) {
    val savedOk = PookieCardExporter.savePookieCardToGallery(context, cardData)
    Toast.makeText(context, if (savedOk) "Card saved to Pictures/Pookie Chat!" else "Save failed", Toast.LENGTH_SHORT).show()
}
