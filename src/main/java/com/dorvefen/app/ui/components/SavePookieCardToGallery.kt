/*
 * Exports the card as an image to the device gallery. It clears the exporting flag when the export
 * finishes and shows a success or failure toast based on the exporter's boolean result.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun savePookieCardToGallery(
    context: Context,
    currentCard: PookieCardData,
    isExporting: MutableState<Boolean>
) {
    val ok = PookieCardExporter.savePookieCardToGallery(context, currentCard)
    isExporting.value = false
    android.widget.Toast.makeText(
        context,
        if (ok) "Pookie Card saved to Pictures/Pookie Chat!" else "Could not save Card PNG",
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
