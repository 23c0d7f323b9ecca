/*
 * Saves the chosen card tier and the trimmed date of birth through the repository. Once the save
 * returns, it clears the saving flag, passes the new values to the optional callback and shows a
 * confirmation toast.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository

suspend fun savePookieCardSettings(
    repository: DorvefenRepository,
    uid: String,
    selectedTier: MutableState<String>,
    dobText: MutableState<String>,
    isSavingSettings: MutableState<Boolean>,
    onCardUpdated: ((String?, String?) -> Unit)?,
    context: Context
) {
    repository.updatePookieCardSettings(
        uid,
        selectedTier.value,
        dobText.value.trim()
    )
    isSavingSettings.value = false
    // Trims again so the callback gets the same date text that was stored.
    onCardUpdated?.invoke(selectedTier.value, dobText.value.trim())
    android.widget.Toast.makeText(context, "Pookie Card style & DOB saved!", android.widget.Toast.LENGTH_SHORT).show()
}
